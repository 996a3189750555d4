/*
 * Holds one object that plays a single role chosen by an integer kind, and keeps that role's state
 * in the mutable value field. The constructors fill value for their role, such as a work-token
 * map, an idle connection pool, a set, a list of constraint controllers, a preferences file or a
 * text helper. The largest path handles web messages from the main web view. It unwraps the
 * payload, then either runs a token-and-epoch challenge protocol that may lead to a navigation, or
 * dispatches a bridge request and replies through the page's channel. Every other method casts
 * value to the type its role expects, so calling it on a holder of another kind throws a cast
 * exception.
 */
package app.bridge

import adapter.ConsumerHandler
import adapter.ConsumerSubscription
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import app.sync.ActionDispatcher
import app.sync.ActionHandler
import app.sync.AppUrls
import app.sync.BridgeMessages
import app.sync.BridgeRequest
import app.sync.ChallengeManager
import app.sync.ChallengeSlot
import app.sync.ChallengeUtils
import app.sync.CredentialLoader
import app.sync.DefaultValueSupplier
import app.sync.DeviceSyncFunction
import app.sync.DocumentReadyEvent
import app.sync.IdleConnectionPool
import app.sync.InvalidRequest
import app.sync.JsonParser
import app.sync.JsonReader
import app.sync.JsonType
import app.sync.JsonValue
import app.sync.MainActivityCallbacks
import app.sync.PageEvent
import app.sync.Signal
import app.sync.UrlPolicy
import app.sync.ValueMapper
import app.sync.WebMessagePoster
import async.CompletionListener
import async.PendingResult
import boundary.BoundaryCasts
import callbacks.TaggedCallable
import compat.ContextDirs
import constraints.ConstraintController
import constraints.NetworkStateController
import constraints.NetworkTypeController
import constraints.TrackerController
import events.EventDatabaseHelper
import fragment.FragmentRegistry
import inject.InstanceProvider
import menu.MenuCallback
import menu.MenuTree
import menu.SubMenuTree
import netreq.NetworkRequestController
import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.json.JSONObject
import result.ResultCallback
import runner.WorkRunner
import support.TextInputHelper
import support.WorkId
import trackers.ConstraintTrackers
import support.UrlUtils
import widget.ActionMenuHelper
import widget.PopupCallback
import work.RunToken
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

/**
 * One instance plays a single role, chosen by [kind]; [value] holds the state that role works on.
 */
class TaggedHolder(val kind: Int, var value: Any?) : WebMessageListenerBoundaryInterface,
    InstanceProvider, ResultCallback, CompletionListener, MenuCallback, PopupCallback {

    /**
     * Kinds 20, 21 and 23 get a fresh map, pool or set. Any other kind keeps value null until a
     * caller assigns it, as onPostMessage does for the kind-15 port wrappers.
     */
    constructor(kind: Int) : this(kind, null) {
        when (kind) {
            20 -> value = LinkedHashMap<WorkId, RunToken>()
            21 -> {
                val unit = TimeUnit.MINUTES
                // The pool takes its idle timing in minutes and runs on the shared runner.
                value = IdleConnectionPool(WorkRunner.SHARED, unit)
            }
            23 -> value = LinkedHashSet<Any?>()
        }
    }

    /**
     * Builds a kind-7 holder whose value is the loader.
     */
    constructor(
        defaults: DefaultValueSupplier<*>,
        loader: CredentialLoader,
        syncFunction: DeviceSyncFunction,
        fallbackFunction: DeviceSyncFunction,
        mapper: ValueMapper,
        handler: ActionHandler,
        dispatcher: ActionDispatcher,
    ) : this(7, loader)

    /** Clears the stored state when the app was restored from a backup onto a new install. */
    constructor(context: Context) : this(5, null) {
        // Mode 0 is private mode. The marker lives in the no-backup directory, so it is missing
        // after a restore onto a new install even when the preferences were restored. Creating it
        // here means the clearing happens at most once per install.
        val preferences = context.getSharedPreferences("com.google.android.gms.appid", 0)
        value = preferences
        val noBackupDir = ContextDirs.noBackupFilesDir(context)
        val marker = File(noBackupDir, "com.google.android.gms.appid-no-backup")
        if (!marker.exists()) {
            try {
                // createNewFile returns false when the file already exists, so only the caller
                // that actually creates the marker checks for and clears restored state.
                if (marker.createNewFile()) {
                    val empty = synchronized(this) { preferences.all.isEmpty() }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        synchronized(this) {
                            // commit writes synchronously, so the cleared state is on disk before
                            // the constructor returns.
                            preferences.edit().clear().commit()
                        }
                    }
                }
            } catch (e: IOException) {
                // The failure is only logged, and only at debug level. The preferences are kept,
                // and a later construction tries to create the marker again.
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
                }
            }
        }
    }

    constructor(trackers: ConstraintTrackers) : this(22, null) {
        val batteryChargingController = TrackerController(trackers.batteryCharging, 0)
        val batteryNotLowController = TrackerController(trackers.batteryNotLow)
        val storageNotLowController = TrackerController(trackers.storageNotLow, 4)
        val networkTracker = trackers.network
        val connectedController = TrackerController(networkTracker, 2)
        val unmeteredController = TrackerController(networkTracker, 3)
        val networkStateController = NetworkStateController(networkTracker)
        val networkTypeController = NetworkTypeController(networkTracker)
        // This controller exists only from API 28. listOfNotNull drops the null, so older devices
        // get seven controllers and newer ones eight, in the listed order.
        val requestController: NetworkRequestController? =
            if (Build.VERSION.SDK_INT >= 28) {
                val context = trackers.context
                val manager = context.getSystemService("connectivity") as ConnectivityManager
                NetworkRequestController(manager)
            } else {
                null
            }
        value = listOfNotNull<ConstraintController>(
            batteryChargingController, batteryNotLowController, storageNotLowController,
            connectedController, unmeteredController, networkStateController, networkTypeController,
            requestController,
        )
    }

    /**
     * Kind 6 wraps the field in a TextInputHelper.
     */
    constructor(text: EditText) : this(6, TextInputHelper(text))

    /**
     * Tells the WebView boundary that this listener handles web messages and array-buffer
     * payloads.
     */
    override fun getSupportedFeatures(): Array<String> = arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")

    override fun onPostMessage(
        view: WebView,
        message: InvocationHandler,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: InvocationHandler,
    ) {
        val webMessage = BoundaryCasts.castTo(WebMessageBoundaryInterface::class.java, message) as WebMessageBoundaryInterface
        val ports = webMessage.ports.map { port ->
            val holder = TaggedHolder(15)
            holder.value = BoundaryCasts.castTo(WebMessagePortBoundaryInterface::class.java, port) as WebMessagePortBoundaryInterface
            holder
        }.toTypedArray()
        // With array-buffer support, payload type 0 is read as a string and type 1 as bytes. Any
        // other type gives null, and the elvis return drops the message. Without that support, the
        // deprecated string data is read.
        val webMessageObj =
            if (FeatureChecks.MESSAGE_ARRAY_BUFFER.isSupported()) {
                val payload = BoundaryCasts.castTo(WebMessagePayloadBoundaryInterface::class.java, webMessage.messagePayload) as WebMessagePayloadBoundaryInterface
                when (payload.type) {
                    0 -> JsonReader(2, payload.asString)
                    1 -> JsonReader(payload.asArrayBuffer)
                    else -> null
                }
            } else {
                @Suppress("DEPRECATION")
                JsonReader(2, webMessage.data)
            } ?: return
        val replyBoundary: IsomorphicObjectBoundaryInterface =
            BoundaryCasts.castTo(JsReplyProxyBoundaryInterface::class.java, replyProxy) as JsReplyProxyBoundaryInterface
        // The channels map is keyed by this peer. A stable peer per reply proxy therefore gives a
        // stable WebMessagePoster, which slots compare by identity.
        val reply = replyBoundary.getOrCreatePeer(TaggedCallable(1, replyBoundary)) as ReplyProxyPeer
        val activity = (value as MainActivityCallbacks).activity
        // Messages from any web view other than the activity's current one are ignored.
        if (view !== activity.webView) return

        // If the payload can't be read as a string, text is null. Neither branch below then
        // accepts it.
        val text: String? = try {
            webMessageObj.asString()
        } catch (e: Exception) {
            null
        }
        if (ChallengeUtils.isRbDocPayload(text)) {
            // Document lifecycle messages may lead to a navigation of the main web view.
            val navigation: DocumentReadyEvent? = run decide@{
                if (!ChallengeManager.sameRef(view, activity.webView)) return@decide null
                val origin = sourceOrigin.toString()
                val sourceKey = if (isMainFrame) UrlUtils.originOf(origin) else null
                // Subframes give a null key and are rejected, as is any main frame whose origin
                // differs from the app base URL's origin.
                val fromAppOrigin = sourceKey != null && sourceKey == UrlUtils.originOf(AppUrls.baseUrl)
                if (!fromAppOrigin) return@decide null

                val signal: Signal? = run parse@{
                    // Payloads longer than 262144 characters are rejected before any parsing.
                    if (text == null || text.length > 262144 || !ChallengeUtils.isRbDocPayload(text)) return@parse null
                    try {
                        // The text is parsed twice: with JsonParser for the shape and epoch
                        // checks, then with org.json to read the values. Both parses must find
                        // exactly one root key, rbDoc.
                        val root = JsonParser.parse(text) ?: return@parse null
                        val fields = root.members
                        if (root.type != JsonType.OBJECT || fields.size != 1 || !fields.containsKey("rbDoc")) return@parse null
                        val doc = root.members["rbDoc"]
                        if (doc == null || doc.type != JsonType.OBJECT) return@parse null
                        // Any key in the doc outside CHALLENGE_KEYS rejects the whole message.
                        if (!doc.members.keys.all { it in ChallengeUtils.CHALLENGE_KEYS }) return@parse null
                        val epochNode = doc.members["epoch"] ?: return@parse null
                        val epoch = ChallengeUtils.parseEpoch(epochNode) ?: return@parse null
                        val json = JSONObject(text)
                        if (json.length() != 1 || !json.has("rbDoc")) return@parse null
                        val docJson = json.opt("rbDoc") as? JSONObject ?: return@parse null
                        val token = docJson.opt("token") as? String ?: return@parse null
                        if (!ChallengeUtils.HEX_KEY_PATTERN.matches(token)) return@parse null
                        // A missing or unknown phase rejects the message.
                        val phase = when (docJson.opt("phase") as? String) {
                            "commit" -> PageEvent.COMMIT
                            "complete" -> PageEvent.COMPLETE
                            "ack" -> PageEvent.ACK
                            "hide" -> PageEvent.HIDE
                            "restore" -> PageEvent.RESTORE
                            else -> return@parse null
                        }
                        val url = docJson.opt("url") as? String ?: return@parse null
                        // Only HIDE may carry an empty url.
                        if (phase != PageEvent.HIDE && url.isEmpty()) return@parse null
                        val challenge = docJson.opt("challenge")
                        // A challenge is allowed only with ACK and must match the hex pattern. opt
                        // returns JSONObject.NULL for an explicit null, so "challenge": null is
                        // also rejected on other phases.
                        if (phase == PageEvent.ACK) {
                            val challengeText = challenge as? String
                            if (challengeText == null || !ChallengeUtils.HEX_KEY_PATTERN.matches(challengeText)) return@parse null
                        } else if (challenge != null) {
                            return@parse null
                        }
                        Signal(epoch, token, phase, url, challenge as? String)
                    } catch (e: Exception) {
                        null
                    }
                }

                // This check and the URL check run before the lock and are repeated inside it.
                if (signal == null || !activity.documentChallenges.isValid(signal)) return@decide null
                if (signal.phase != PageEvent.HIDE) {
                    val url = signal.url
                    if (!(url.isNotEmpty() && UrlUtils.classify(url, AppUrls.baseUrl) == UrlPolicy.INTERNAL)) return@decide null
                }
                val manager = activity.documentChallenges
                val webView = activity.webView
                // Creates one poster per reply peer and reuses it on later messages.
                val channel = activity.channels.getOrPut(reply) { WebMessagePoster(reply) }
                synchronized(manager) {
                    // The checks are repeated under the manager's lock because the manager's state
                    // or the web view may have changed since the first checks.
                    if (!(ChallengeManager.sameRef(view, webView) && isMainFrame && manager.isValid(signal))) return@decide null
                    if (signal.phase != PageEvent.HIDE) {
                        val url = signal.url
                        if (!(url.isNotEmpty() && UrlUtils.classify(url, AppUrls.baseUrl) == UrlPolicy.INTERNAL)) return@decide null
                    }
                    val token = signal.token
                    // A retired token can never reopen or update a slot.
                    if (token in manager.retired) return@decide null
                    var slot = manager.entries[token]
                    if (slot != null) {
                        // A slot only accepts signals with the epoch and channel it was created
                        // with.
                        if (slot.epoch != signal.epoch || slot.channel !== channel) return@decide null
                        val phase = signal.phase
                        if (phase == PageEvent.HIDE) {
                            manager.retire(token)
                            return@decide null
                        }
                        if (slot.used || slot.stale) return@decide null
                        // ACK on a live slot is the only path that can yield a navigation, namely
                        // whatever tryConsume returns.
                        if (phase == PageEvent.ACK) return@decide manager.tryConsume(slot, token, signal)
                        // RESTORE has no effect on an existing slot.
                        if (phase == PageEvent.RESTORE) return@decide null
                    } else {
                        when (signal.phase) {
                            PageEvent.ACK -> {
                                // An unknown token being acknowledged is retired, within the limits.
                                if (manager.tokensSeen < manager.maxTokensPerEpoch &&
                                    manager.entries.size + manager.retired.size < manager.maxTracked
                                ) {
                                    // The retired token also counts toward tokensSeen, and any
                                    // later signal with it is rejected by the retired check.
                                    manager.retired.add(token)
                                    manager.tokensSeen++
                                }
                                return@decide null
                            }
                            PageEvent.HIDE -> return@decide null
                            PageEvent.COMMIT, PageEvent.COMPLETE, PageEvent.RESTORE -> {}
                        }
                        // A new slot needs room under both limits: tokensSeen against maxTokensPerEpoch
                        // within the epoch, and slots plus retired tokens against
                        // maxTracked.
                        if (!(manager.tokensSeen < manager.maxTokensPerEpoch &&
                                manager.entries.size + manager.retired.size < manager.maxTracked)
                        ) {
                            return@decide null
                        }
                        if (manager.entries.size >= manager.maxSlots) {
                            // Make room by retiring the oldest finished slot; give up if there is none.
                            val evicted = manager.entries.entries.firstOrNull { it.value.used } ?: return@decide null
                            manager.entries.remove(evicted.key)
                            // The evicted token moves from entries to retired, so the tracked
                            // total is unchanged and that token can never open a slot again.
                            manager.retired.add(evicted.key)
                        }
                        // A RESTORE slot starts committed and completed with its url, so the issue
                        // check below can fire on this same message.
                        slot = ChallengeSlot(manager.epoch, channel, signal.phase == PageEvent.RESTORE)
                        if (signal.phase == PageEvent.RESTORE) {
                            slot.committed = true
                            slot.completed = true
                            slot.url = signal.url
                        }
                        manager.entries[token] = slot
                        manager.tokensSeen++
                    }
                    // For example, a COMMIT for a new token creates the slot and sets committed. A
                    // later COMPLETE with the same epoch and channel sets completed and the url,
                    // and the check below then issues a challenge.
                    when (signal.phase) {
                        PageEvent.COMMIT -> slot.committed = true
                        PageEvent.COMPLETE -> {
                            slot.completed = true
                            slot.url = signal.url
                        }
                        else -> {}
                    }
                    // A challenge is issued only while none exists yet, so a slot receives at most
                    // one.
                    if (slot.committed && slot.completed && !slot.stale && !slot.used && slot.challenge == null) {
                        manager.issue(slot, token)
                    }
                }
                // Every path other than a successful ACK ends here with no navigation.
                null
            }
            if (navigation != null) {
                // The status view is hidden only when the fallback isn't on screen. The navigation
                // uses the URL and page generation carried by the consumed event.
                activity.currentUrl = navigation.url
                if (!activity.fallbackShown) {
                    activity.statusView.visibility = View.GONE
                }
                activity.handleNavigation(navigation.url, navigation.pageGen, null)
            }
        } else if (!ChallengeUtils.isRbDocPayload(text)) {
            // Bridge requests are only accepted from the main frame of the app's own origin.
            val origin = sourceOrigin.toString()
            // Only a main-frame message whose origin matches the app base URL's origin reaches the
            // bridge.
            var fromAppOrigin = false
            if (isMainFrame) {
                val sourceKey = UrlUtils.originOf(origin)
                if (sourceKey != null) {
                    fromAppOrigin = sourceKey == UrlUtils.originOf(AppUrls.baseUrl)
                }
            }
            if (fromAppOrigin) {
                val channel = activity.channels.getOrPut(reply) { WebMessagePoster(reply) }
                // The bridge points at this channel only while the request is dispatched. The
                // finally block clears it even when dispatch throws.
                activity.bridge = channel
                try {
                    when (val request = BridgeMessages.parseRequest(text)) {
                        is InvalidRequest -> activity.sendToPage(BridgeMessages.errorMessage(request.id, "bad-args"))
                        is BridgeRequest -> try {
                            activity.dispatchBridgeMessage(request, channel)
                        } catch (e: Exception) {
                            // Any dispatch failure is reported to the page under the request's id
                            // as "failed", and a malformed request as "bad-args".
                            activity.sendToPage(BridgeMessages.errorMessage(request.id, "failed"))
                        }
                    }
                } finally {
                    activity.bridge = null
                }
            }
        }
    }

    /**
     * Releases one count of the latch held in value when the pending result finishes.
     */
    override fun onComplete(task: PendingResult) {
        (value as CountDownLatch).countDown()
    }

    /**
     * Kind 4 returns value as is. Every other kind reads a Context from the nested holder in value
     * and builds a new EventDatabaseHelper on each call.
     */
    override fun get(): Any? {
        return when (kind) {
            4 -> value
            else -> {
                val context = (value as TaggedHolder).value as Context
                EventDatabaseHelper(EventDatabaseHelper.SCHEMA_VERSION, context, "com.google.android.datatransport.events")
            }
        }
    }

    /**
     * Loads the Consumer interface through the class loader held in value, so it matches the
     * loader the proxy below uses.
     */
    fun loadConsumerClass(): Class<*> = (value as ClassLoader).loadClass("java.util.function.Consumer")

    /** Registers a layout-info consumer on [component] through reflection, as its type is only known at runtime. */
    fun <T : Any> addLayoutConsumer(
        component: Any, consumerType: KClass<T>, activity: Activity, consumer: (T) -> Unit,
    ): ConsumerSubscription {
        val handler = ConsumerHandler(consumerType, consumer)
        val consumerClass = loadConsumerClass()
        // The proxy implements that Consumer type and forwards its calls to the handler, which
        // passes values of consumerType to the lambda.
        val consumerStub = Proxy.newProxyInstance((value as ClassLoader), arrayOf(consumerClass), handler)
        component::class.java.getMethod("addWindowLayoutInfoListener", Activity::class.java, consumerClass).invoke(component, activity, consumerStub)
        // The subscription keeps the remove method together with the same stub, since removal must
        // pass the same object that was registered.
        return ConsumerSubscription(component::class.java.getMethod("removeWindowLayoutInfoListener", consumerClass), component, consumerStub)
    }

    @Suppress("UNCHECKED_CAST")
    fun remove(id: WorkId): RunToken? =
        (value as LinkedHashMap<WorkId, RunToken>).remove(id)

    @Suppress("UNCHECKED_CAST")
    fun tokenFor(id: WorkId): RunToken =
        (value as LinkedHashMap<WorkId, RunToken>).getOrPut(id) { RunToken(id) }

    /** Removes and returns every token whose id belongs to [workSpecId]. */
    @Suppress("UNCHECKED_CAST")
    fun removeAll(workSpecId: String): List<RunToken> {
        val tokens = value as LinkedHashMap<WorkId, RunToken>
        // filterKeys builds a separate map, so removing its keys from tokens doesn't disturb the
        // iteration. An unknown workSpecId gives an empty list.
        val deleted = tokens.filterKeys { it.workSpecId == workSpecId }
        deleted.keys.forEach(tokens::remove)
        return deleted.values.toList()
    }

    /**
     * The result maps permission names to grant flags. Keys and values are turned into parallel
     * arrays, which relies on the map iterating both in the same order.
     */
    override fun onResult(result: Any?) {
        @Suppress("UNCHECKED_CAST")
        val granted = result as Map<String, Boolean>
        val permissions = granted.keys.toTypedArray()
        val grants = ArrayList(granted.values)
        val grantResults = IntArray(grants.size)
        for (i in grants.indices) {
            // The values 0 and -1 match PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
            grantResults[i] = if (grants[i]) 0 else -1
        }
        val fragments = value as FragmentRegistry
        // Takes the first pending launch record from the registry. If none is pending, the result
        // is only logged.
        val info = fragments.launchedFragments.pollFirst()
        if (info == null) {
            Log.w("FragmentManager", "No permissions were requested for $this")
        } else {
            val who = info.who
            val fragment = fragments.fragmentStore.findActive(who)
            if (fragment == null) {
                Log.w("FragmentManager", "Permission request result delivered for unknown Fragment $who")
            } else {
                fragment.onRequestPermissionsResult(info.requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Closing a submenu closes its whole root menu before the close is passed to the callback.
     */
    override fun onCloseMenu(menu: MenuTree, allMenusAreClosing: Boolean) {
        (menu as? SubMenuTree)?.let { subMenu ->
            subMenu.parentMenu.rootMenu().close(false)
        }
        (value as ActionMenuHelper).callback?.onCloseMenu(menu, allMenusAreClosing)
    }

    override fun onOpenSubMenu(menu: MenuTree): Boolean {
        val presenter = value as ActionMenuHelper
        // Returns false for the presenter's own menu. Otherwise the callback decides, and the
        // answer is false when no callback is set.
        if (menu === presenter.menu) return false
        (menu as SubMenuTree).item
        return presenter.callback?.onOpenSubMenu(menu) ?: false
    }
}
