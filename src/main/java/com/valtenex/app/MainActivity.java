/*
 * Hosts one WebView that shows the app's web origin and acts as the native end of a message bridge
 * with that page. onCreate builds the splash, edge-to-edge layout, insets tracking and the WebView
 * with its message listener and document-start script, then passes the start URL (saved state,
 * intent target or base) to a startup coroutine. Navigations go through loadUrl, navigateTo and
 * handleNavigation, and each is tied to the page generation counter in pageGate, so coroutines
 * started for an older page can tell they are stale. dispatchBridgeMessage checks each page
 * request and replies through sendToPage or sendReply, while sendEvent pushes IME, window,
 * keyboard and lifecycle events to the active binding. onDestroy retires the generation and clears
 * shared state before the WebView is destroyed.
 */
package com.valtenex.app;

import activitycompat.SplashScreenApi31;
import activitycompat.SystemBarsStyle;

import activityresult.ResultLauncher;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleOwnerKt;

import app.sync.Absent;
import app.sync.BackPressCallback;
import app.sync.WebMessagePoster;
import app.sync.AppUrls;
import app.sync.BridgeMessages;
import app.sync.BridgeRequest;
import app.sync.BrowserChromeClient;
import app.sync.BrowserTask;
import app.sync.BrowserWebViewClient;
import app.sync.MessageButtonAction;
import app.sync.ChallengeManager;
import app.sync.ChannelBinding;
import browser.ChannelRegistry;
import browser.CheckedNavigation;
import app.sync.Claim;
import app.sync.DefaultValueSupplier;
import app.sync.DeviceAuth;
import app.sync.DeviceInfoReporter;
import app.sync.PageCurrentCheck;
import app.sync.DownloadUtils;
import app.sync.DownloadJob;
import app.sync.DownloadStartListener;
import app.sync.FileNames;
import browser.HingeRect;
import app.sync.BindOutcome;
import app.sync.LifecycleStepJob;
import app.sync.LoginSnapshot;
import app.sync.MainActivityCallbacks;
import app.sync.MessageView;
import app.sync.CookieUnreadable;
import app.sync.Prefs;
import app.sync.Present;
import app.sync.RestoreAccountCoroutine;
import app.sync.SecureCredentialStore;
import app.sync.SessionHelper;
import app.sync.SessionInfo;
import app.sync.SessionRestorer;
import app.sync.StartupRouter;
import browser.WindowLayoutWatcher;
import app.sync.TaskFunction;
import app.sync.TypefaceProvider;
import app.sync.UrlPolicy;
import app.sync.CookieHeader;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.MapsKt;

import contracts.ResultContract;
import kotlin.NoWhenBranchMatchedException;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

import geometry.FoldBounds;

import app.libversion.ValueHolder;
import app.bridge.ReplyProxyPeer;

import host.BaseActivity;
import host.ContextListener;

import intents.IntentBuilder;
import intents.SplashTimeoutTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import notifications.NotificationChecks;
import notifications.NotificationManagerWrapper;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONObject;

import permissions.PermissionCompat;

import savedstate.DelegateStateProvider;

import kotlinx.coroutines.Dispatchers;

import kotlinx.coroutines.CoroutineScope;

import session.MainScreenRules;

import state.ClaimSlot;
import state.CounterStore;
import state.ImeAnimationSync;

import kotlin.text.StringsKt;

import support.PushRegistry;
import support.UrlUtils;

import systembars.SystemBarsController;

import kotlin.Pair;

import viewcompat.BarsControllerApi30;
import viewcompat.BarsControllerLegacy;
import viewcompat.DecorFitting;
import viewcompat.InsetsAnimationCallback;
import viewcompat.InsetsCompat;
import viewcompat.InsetsListener;
import viewcompat.InsetsRequester;

import webfeatures.FeatureSupport;

import webkitboundary.Compat;
import webkitboundary.ListenerAdapter;

import webkitcompat.FeatureFlags;
import app.bridge.TaggedHolder;
import webkitcompat.WebViewAdapter;

import windowinfo.FoldFeature;
import windowinfo.FoldValue;
import windowinfo.WindowMetricsHolder;

public final class MainActivity extends BaseActivity {
    /**
     * Delay in milliseconds before onCreate runs the SplashTimeoutTask, so that task runs 6000 ms
     * after creation unless the handler is cleared first.
     */
    private static final int LOAD_TIMEOUT_MS = 6000;

    /**
     * Handler on the main looper. Back-timeout runnables are posted to it and removed from it, and
     * onDestroy removes all of its callbacks and messages.
     */
    public final Handler mainHandler;

    /**
     * Null while the missing-feature message is shown and after onDestroy, so most uses check it
     * for null first.
     */
    public WebView webView;
    /**
     * Holds the WebView at index 0 with statusView above it. buildWindowInfo subtracts its padding
     * from the window bounds.
     */
    public FrameLayout contentFrame;
    /**
     * Native overlay for messages. loadUrl and a state restore hide it, and onCreate uses it for
     * the WebView-required message.
     */
    public MessageView statusView;
    /**
     * Starts true. It is cleared when the fallback message replaces the web content.
     */
    public boolean keepSplash = true;
    /**
     * Set once onCreate shows the missing-feature message. onNewIntent then ignores every incoming
     * intent.
     */
    public boolean fallbackShown;
    public boolean loadStarted;
    /**
     * When pageLoaded and initialized are both set, the page counts as settled: navigateTo then
     * loads directly, and handleNavigation starts no restore unless restored is also set.
     */
    public boolean pageLoaded;
    public boolean errorShown;
    public Long errorAt;
    public Pair loginPageDuringRestore;
    public long lastBackAt;
    public boolean initialized;
    public boolean restored;
    /**
     * While false, onNewIntent keeps the intent URL in pendingUrl instead of navigating.
     */
    public boolean readyForIntent;
    public String pendingUrl;
    /**
     * windowBottom, visibleBottom and imeAnimating are the pixel and flag inputs that
     * notifyImeChanged turns into the "ime" event.
     */
    public int windowBottom;
    public int visibleBottom;
    public boolean imeAnimating;
    public long startedAt;
    /** Set by BrowserWebViewClient: error view shown since the last page start; a /login page
     *  was seen; a stored-credential login is running, with the page generation and
     *  elapsedRealtime at which it started. */
    public boolean mainFrameErrorShown;
    public boolean loginSeen;
    public boolean loginRestoreRunning;
    public long loginPageGen;
    /** Starts a full gap back: elapsedRealtime may be small (just booted), and with no login
     *  handled yet the first /login page must not be throttled. */
    public long lastLoginRestoreAt = -core.LoginThrottle.MIN_GAP_MS;
    /** Last internal, non-login URL navigated to. */
    public String lastInternalUrl;
    /** Last loaded URL, saved in {@code onSaveInstanceState}. */
    public String currentUrl = AppUrls.baseUrl + "/";
    /** Serializes session-restoring navigations. */
    public final ClaimSlot navigationQueue = new ClaimSlot();
    /** Page generation counter and activity liveness flag. */
    public final CounterStore pageGate = new CounterStore(5);

    /** Handle of the injected document-start script. */
    public ValueHolder documentStartScript;
    /**
     * Display density, refreshed in onCreate and onConfigurationChanged. It converts pixel sizes
     * into the dp and CSS pixel values sent to the page. Its starting value of 1 leaves values
     * unchanged if used before onCreate.
     */
    public float density = 1f;
    /**
     * lastImeState, lastWindowState and lastKeyboardState hold the last state sent for each event,
     * so a repeat is not sent. The computed states are never empty, so the first one always
     * differs and is sent.
     */
    public String lastImeState = "";
    public String lastWindowState = "";
    public String lastKeyboardState = "";
    /** Back-navigation timeout runnables keyed by id. */
    public final HashMap backTimeouts = new HashMap<>();

    /** Document challenges of the pages loaded in the WebView. */
    public final ChallengeManager documentChallenges;

    /**
     * Latest fold feature, or null when there is none. buildWindowInfo reads it for posture and
     * hinge position.
     */
    public FoldFeature foldingInfo;

    /** Bridge channel bindings. */
    public final ChannelRegistry bindings = new ChannelRegistry(
            new DefaultValueSupplier(8), DeviceAuth.INSTANCE);
    /**
     * Keyed by identity, so each reply proxy peer object maps to its own poster whatever its
     * equals method does.
     */
    public final IdentityHashMap<ReplyProxyPeer, WebMessagePoster> channels = new IdentityHashMap<>();
    /**
     * Channel used by sendToPage. While it is null, sendReply returns without posting anything.
     */
    public WebMessagePoster bridge;

    /**
     * Pending page callback for a file chooser. It is cleared before delivery, so the page is
     * answered at most once, and onDestroy answers it with null.
     */
    public ValueCallback filePathCallback;
    public final ResultLauncher openMultipleLauncher;
    public final ResultLauncher documentLauncher;
    public final ResultLauncher notificationPermissionLauncher;
    /**
     * Push request waiting for the notification-permission result, with the channel to answer on.
     * A newer push.request answers this one first.
     */
    public Long pendingPushId;
    public WebMessagePoster pendingPushChannel;
    /**
     * Added to the back-press dispatcher in onCreate with this activity as lifecycle owner.
     */
    public final BackPressCallback backCallback;

    public MainActivity() {
        // Every launcher and provider is registered in the constructor. The activity result API
        // requires registration before the activity reaches STARTED, so moving these into a later
        // callback would fail.
        savedStateController.registry.register(
                "androidx:appcompat",
                new DelegateStateProvider(this));
        addOnContextAvailableListener(new ContextListener(this));
        mainHandler = new Handler(Looper.getMainLooper());
        openMultipleLauncher = registerForActivityResult(
                new ResultContract(2),
                new MainActivityCallbacks(this, 2));
        documentLauncher = registerForActivityResult(
                new ResultContract(1), new MainActivityCallbacks(this, 3));
        notificationPermissionLauncher = registerForActivityResult(
                new ResultContract(4), new MainActivityCallbacks(this, 4));
        backCallback = new BackPressCallback(this);
        // The challenge manager gets the same pageGate, so its per-page work follows the same
        // generation counter as the navigations here.
        documentChallenges = new ChallengeManager(pageGate,
                new BrowserTask(1, this),
                new TaskFunction(1));
    }

    /** Injects a document-start script limited to the base origin and returns its handle. */
    public static ValueHolder addDocumentStartScript(WebView view, String script) {
        // The origin rules are built from baseUrl, so the script is injected only into frames from
        // that origin.
        Set origins = MainScreenRules.originRules(AppUrls.baseUrl);
        // Throws when the installed WebView lacks document-start scripts; no provider call is made
        // in that case.
        if (!FeatureFlags.documentStartScript.isSupportedByWebView()) {
            throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
        }
        ScriptHandlerBoundaryInterface handler = Compat.castTo(ScriptHandlerBoundaryInterface.class,
                WebViewAdapter.factory.createWebView(view).addDocumentStartJavaScript(script, (String[]) origins.toArray(new String[0])));
        // Wraps the returned handler. destroyWebView later casts value back to
        // ScriptHandlerBoundaryInterface to remove the script.
        return new ValueHolder(15, handler);
    }

    // -------------------------------------------------------------------------
    public static LoginSnapshot readLoginSnapshot(Context ctx,
                                                     long epoch,
                                                     long pageGeneration) {
        // Reads the session cookie and stored credentials into one snapshot stamped with the
        // caller's epoch and page generation. It returns null when the cookie cannot be read or
        // the credentials are MISSING. It throws for a state outside the handled variants.
        var state = SessionHelper.getSessionCookie();
        String sid;
        // Only two cookie states are handled: unreadable returns null, and a CookieHeader supplies
        // its header as sid.
        if (state.equals(CookieUnreadable.INSTANCE)) {
            return null;
        } else if (state instanceof CookieHeader) {
            sid = ((CookieHeader) state).header;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        var authState = new SecureCredentialStore(ctx).loadCredentials();
        String access;
        // Present credentials supply their deviceId as access. EMPTY and UNKNOWN fall through with
        // a null access and still yield a snapshot. MISSING returns null, and any other variant
        // throws.
        if (authState instanceof Present) {
            access = ((Present) authState).credentials.deviceId;
        } else {
            if (authState.equals(Absent.MISSING)) {
                return null;
            } else if (!authState.equals(Absent.EMPTY) && !authState.equals(Absent.UNKNOWN)) {
                throw new NoWhenBranchMatchedException();
            }
            access = null;
        }
        // Carries the epoch and page generation captured by the caller, so a consumer can compare
        // them with current values.
        return new LoginSnapshot(epoch, pageGeneration, sid, access);
    }

    // -------------------------------------------------------------------------
    public static String extractIntentUrl(Intent intent) {
        // Turns an intent into an absolute URL to load, or null. An rb_url extra is checked first.
        // When that extra is present but rejected, the result is null and the intent data is not
        // consulted.
        if (intent == null) return null;
        // rb_url extra takes priority.
        String raw = intent.getStringExtra("rb_url");
        if (raw != null) {
            // Strips the query, then the fragment. substringBefore returns the input when the
            // delimiter is missing, so "/b/42?x=1#top" gives "/b/42" and "/home" stays "/home".
            String path = StringsKt.substringBefore(raw, '?', raw);
            path = StringsKt.substringBefore(path, '#', path);
            // Allowlist: exact /home, /account, / and /login, or a path starting with /b/ or
            // /invite. For example "/settings" is rejected and "/invite/abc" passes.
            if (path.equals("/home") || path.equals("/account") || path.equals("/")
                    || path.equals("/login")
                    || StringsKt.startsWith(path, "/b/", false)
                    || StringsKt.startsWith(path, "/invite", false)) {
                String base = AppUrls.baseUrl;
                // The raw value, query and fragment included, is appended to baseUrl. For example
                // "/b/42?x=1" becomes baseUrl + "/b/42?x=1" if isValid accepts it.
                return UrlUtils.isValid(raw) ? base.concat(raw) : null;
            }
            return null;
        }
        // ACTION_VIEW deep-link fallback.
        Uri data = intent.getData();
        // Fallback path: only an ACTION_VIEW intent whose data classifies as INTERNAL for baseUrl
        // and has a path in the same allowlist is accepted. That full URL is returned unchanged.
        if (data == null) return null;
        if (!Intrinsics.areEqual(intent.getAction(), Intent.ACTION_VIEW)) return null;
        String fullUrl = data.toString();
        if (UrlUtils.classify(fullUrl, AppUrls.baseUrl) != UrlPolicy.INTERNAL) return null;
        String path = UrlUtils.extractPath(fullUrl);
        if (path == null) return null;
        String dpath = StringsKt.substringBefore(path, '?', path);
        dpath = StringsKt.substringBefore(dpath, '#', dpath);
        if (dpath.equals("/home") || dpath.equals("/account") || dpath.equals("/")
                || dpath.equals("/login")
                || StringsKt.startsWith(dpath, "/b/", false)
                || StringsKt.startsWith(dpath, "/invite", false)) {
            return fullUrl;
        }
        return null;
    }

    // -------------------------------------------------------------------------
    public static final boolean isCurrentNavigation(MainActivity main,
                                                    long epoch,
                                                    SessionInfo storedSession,
                                                    long pageGeneration) {
        // A navigation is current only while its page generation is current. An epoch change is
        // tolerated when the stored session already carries the new epoch. For example, captured
        // epoch 3, current 4 and stored 4 gives true, while a stored null gives false.
        if (!main.pageGate.isCurrent(pageGeneration)) return false;
        if (epoch != DeviceAuth.sessionEpoch) {
            Number cached = storedSession.epoch;
            if (cached == null || cached.longValue() != DeviceAuth.sessionEpoch) {
                return false;
            }
        }
        return true;
    }

    public static final LoginSnapshot currentLoginSnapshot(MainActivity main,
                                                            Context ctx) {
        // Reads the generation without incrementing it, so the snapshot names the page showing
        // now.
        return readLoginSnapshot(ctx, DeviceAuth.sessionEpoch, ((AtomicLong) main.pageGate.first).get());
    }

    /** Starts the stored-credential sign-in for a /login page on the activity scope. */
    public static final void startLoginRestore(MainActivity main, String loginUrl) {
        // Generation and epoch are captured at call time and given to the coroutine to compare
        // later. lifecycleScope cancels the job when the activity is destroyed.
        var ctx = main.getApplicationContext();
        long pageGeneration = ((AtomicLong) main.pageGate.first).get();
        long epoch = DeviceAuth.sessionEpoch;
        BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(main), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RestoreAccountCoroutine(main, pageGeneration, epoch, loginUrl, ctx, null));
    }

    /** Cancel per-WebView one-shot callbacks whose target page is being replaced. */
    public final void cancelPendingCallbacks() {
        // Removes each pending back-timeout from the handler before clearing the map. A later
        // back.done for one of these ids then finds nothing and only gets the plain result.
        var it = backTimeouts.values().iterator();
        while (it.hasNext()) {
            var timeout = it.next();
            mainHandler.removeCallbacks((Runnable) timeout);
        }
        backTimeouts.clear();
    }

    /** Starts a session-restoring navigation unless the generation is stale, the
     *  target is a login/logout page or the page is already settled; while one
     *  is running, the request is queued instead. */
    public final void handleNavigation(String url, long pageGeneration,
                                       Long sessionEpoch) {
        // With an epoch given, the request is dropped when that epoch is not the current session
        // epoch or the generation is stale.
        if (sessionEpoch != null) {
            long epoch = sessionEpoch;
            if (epoch != DeviceAuth.sessionEpoch || !pageGate.isCurrent(pageGeneration)) {
                return;
            }
        }
        if (pageGate.isCurrent(pageGeneration)) {
            // Login and logout pages never start a session-restoring navigation.
            if (!(UrlUtils.hasPath(url, "/login") || UrlUtils.hasPath(url, "/logout"))) {
                ClaimSlot slot;
                boolean busy;
                slot = navigationQueue;
                // A quick busy check under the slot's lock. The slot is checked again under the
                // lock before it is claimed.
                synchronized (slot) {
                    busy = slot.current != null;
                }
                // While a restore runs, the request becomes the single pending claim and replaces
                // any earlier one. With A running, B is queued, and a later C replaces B.
                if (busy) {
                    slot = navigationQueue;
                    long sessionGeneration = sessionEpoch != null
                            ? sessionEpoch.longValue() : DeviceAuth.sessionEpoch;
                    synchronized (slot) {
                        if (slot.current != null) {
                            slot.pending = new Claim(url, pageGeneration, sessionGeneration);
                        } else {
                            // The restore ended in between: this request goes on to claim the slot.
                            busy = false;
                        }
                    }
                    if (busy) return;
                }
                // A settled page that was not restored needs no restore, so nothing is started or
                // queued.
                boolean skip = pageLoaded && initialized && !restored;
                if (!skip) {
                    var ctx = getApplicationContext();
                    // An absent epoch falls back to the current session epoch, so every claim
                    // carries a concrete epoch.
                    long sessionGeneration = sessionEpoch != null
                            ? sessionEpoch.longValue() : DeviceAuth.sessionEpoch;
                    Claim c;
                    slot = navigationQueue;
                    // Checked again under the lock: another caller may have claimed the slot since
                    // the first check, and then this request only becomes pending.
                    synchronized (slot) {
                        if (slot.current != null) {
                            slot.pending = new Claim(url, pageGeneration, sessionGeneration);
                            c = null;
                        } else {
                            c = new Claim(url, pageGeneration, sessionGeneration);
                            slot.current = c;
                        }
                    }
                    if (c == null) return;
                    // SessionRestorer gets the claim it owns, together with the captured
                    // generation and epoch.
                    BuildersKt.launch(
                            LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SessionRestorer(c, this, pageGeneration, sessionGeneration, ctx, null));
                    return;
                }
            }
        }
    }

    public final WebView createWebView() {
        // Builds and configures a WebView, attaches its clients, registers the bridge listener and
        // document-start script, and adds it beneath statusView. It throws
        // UnsupportedOperationException when the WebView lacks web message listeners.
        var wv = new WebView(this);
        // Uses the theme's colorBackground, the same colour onCreate gives the root layout.
        wv.setBackgroundColor(Compat.resolveColor(this, android.R.attr.colorBackground));
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Mixed content is never allowed.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSafeBrowsingEnabled(true);
        // Zoom is turned off and text zoom is fixed at 100 percent, so the page lays out at its
        // own CSS sizes.
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setTextZoom(100);
        s.setGeolocationEnabled(false);
        // Append the app token rather than replacing the default UA.
        String baseUa = s.getUserAgentString();
        // The default user agent is kept and the app token is appended after a space.
        s.setUserAgentString(baseUa + " RBApp/2");

        // Third-party cookies are never accepted.
        CookieManager cm = CookieManager.getInstance();
        // First-party cookies stay enabled; only third-party cookies are refused for this WebView.
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(wv, false);

        // The page client, chrome client and download listener each get this activity, and they
        // set fields such as mainFrameErrorShown and loginSeen.
        wv.setWebViewClient(new BrowserWebViewClient(this));
        wv.setWebChromeClient(new BrowserChromeClient(this));
        wv.setDownloadListener(new DownloadStartListener(this));

        // Bridge: register the page message listener, then the document-start script.
        Set origins = MainScreenRules.originRules(AppUrls.baseUrl);
        // Variant 0 of MainActivityCallbacks is the receiver for messages the page posts to the
        // listener.
        MainActivityCallbacks callbacks = new MainActivityCallbacks(this, 0);
        if (!FeatureFlags.webMessageListener.isSupportedByWebView()) {
            throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
        }
        WebViewProviderBoundaryInterface provider = WebViewAdapter.factory.createWebView(wv);
        String[] rules = (String[]) origins.toArray(new String[0]);
        TaggedHolder listener = new TaggedHolder(0, callbacks);
        // The page sees a script object named RBNative, and only in frames whose origin matches
        // the rules.
        provider.addWebMessageListener("RBNative", rules, new ListenerAdapter(listener));
        List caps = BridgeMessages.BRIDGE_CAPABILITIES;
        String capsJson = new JSONArray(caps).toString();
        // Fills placeholders: __CAPS__ with the capability list as a JSON array, __VER__ with
        // "1.0.1" quoted as a string literal by JSONObject.quote, and __CODE__ with 2.
        String script = StringsKt.replace(BridgeMessages.BRIDGE_SCRIPT, "__CAPS__", capsJson, false);
        String version = JSONObject.quote("1.0.1");
        addDocumentStartScript(wv, StringsKt.replace(StringsKt.replace(script, "__VER__", version, false), "__CODE__", String.valueOf(2), false));
        documentStartScript = null;

        // Index 0 places the WebView below statusView, which onCreate added earlier, so the
        // overlay draws on top.
        contentFrame.addView(wv, 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return wv;
    }

    public final void goBackOrExit() {
        var wv = webView;
        // With no history left, moveTaskToBack(true) sends the task to the background instead of
        // finishing the activity.
        if (wv != null && wv.canGoBack()) {
            wv.goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    /** Detaches and destroys a WebView; for the current one the document-start
     *  script handle is removed and cleared first. */
    public final void destroyWebView(WebView wv) {
        // Only the current WebView has its script handler removed, and only when the feature
        // exists. Exceptions are swallowed so teardown always reaches destroy.
        if (wv == webView && FeatureSupport.isEnabled("DOCUMENT_START_SCRIPT")) {
            try {
                var script = documentStartScript;
                if (script != null) ((ScriptHandlerBoundaryInterface) script.value).remove();
            } catch (Exception ignored) {
            }
        }
        if (wv == webView) {
            documentStartScript = null;
        }
        // The view is detached from its parent before stopLoading and destroy.
        var parent = wv.getParent();
        ViewGroup vg = parent instanceof ViewGroup
                ? (ViewGroup) parent : null;
        if (vg != null) vg.removeView(wv);
        wv.stopLoading();
        wv.destroy();
    }

    // -- Downloads + navigation ----------------------------------------------

    /** Starts a download of an internal path on the app scope. */
    public final void startDownload(String urlStr, String filename) {
        // Epoch and generation are captured now, so PageCurrentCheck can later tell whether the
        // page that asked is still the current one.
        long epoch = DeviceAuth.sessionEpoch;
        long pageGeneration = ((AtomicLong) pageGate.first).get();
        PageCurrentCheck callback = new PageCurrentCheck(this, pageGeneration, 0);
        // A path that fails isValid starts nothing and is not reported.
        if (UrlUtils.isValid(urlStr)) {
            Context ctx = getApplicationContext();
            // Each download takes a fresh notification id from a shared atomic counter, so
            // concurrent downloads do not share a notification.
            int downloadId = DownloadUtils.nextNotificationId.getAndIncrement();
            CoroutineScope appScope = Prefs.appScope;
            // Runs on the app-wide scope with the IO dispatcher, so the job is not tied to this
            // activity's lifecycle.
            BuildersKt.launch(appScope, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                    new DownloadJob(ctx, urlStr, filename, downloadId, epoch, callback, null));
        }
    }

    /** Forward the chooser result to the page callback (an empty pick is delivered as null). */
    public final void deliverFileChooserResult(List uris) {
        var callback = filePathCallback;
        // Cleared before delivery, so a repeated result cannot reach the same callback twice.
        filePathCallback = null;
        if (callback != null) {
            // An empty selection is reported as null, which WebView treats as a cancelled chooser.
            if (uris.isEmpty()) {
                callback.onReceiveValue(null);
            } else {
                Uri[] arr = (Uri[]) uris.toArray(new Uri[0]);
                callback.onReceiveValue(arr);
            }
        }
    }

    // -- Bridge dispatch -------------------------------------------------------

    /** Handles one validated bridge request; replies go to the current bridge channel. */
    public final void dispatchBridgeMessage(BridgeRequest req, WebMessagePoster ch) {
        // Most cases check their arguments, then reply with a result or an error code. Results and
        // errors go to the current bridge through sendToPage, while sendStatusResult may also post
        // on ch. Checked JSON exceptions are rethrown unchanged through sneakyThrow.
        try {
            long reqId = req.id;
            JSONObject args = req.args;
            switch (req.method) {
                case "clipboard.write": {
                    Object textArg = args.opt("text");
                    String text = textArg instanceof String ? (String) textArg : null;
                    // Text must be a string of at most 1,000,000 characters. A longer text, or a
                    // non-string, gets "bad-args".
                    if (text == null || text.length() > 1000000) text = null;
                    if (text == null) {
                        sendToPage(BridgeMessages.errorMessage(reqId, "bad-args"));
                        return;
                    }
                    var cm = getSystemService(ClipboardManager.class);
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText(
                                "RemoteBrowser", text));
                    }
                    sendToPage(BridgeMessages.resultMessage(reqId, null, 6));
                    return;
                }
                case "clipboard.read": {
                    String text = null;
                    var cm = getSystemService(ClipboardManager.class);
                    if (cm != null) {
                        var clip = cm.getPrimaryClip();
                        if (clip != null) {
                            // A clip with no items is treated as no clip. Only the first item's
                            // text is read, and a missing or empty text is answered with "denied".
                            if (clip.getItemCount() <= 0) {
                                clip = null;
                            }
                            ClipData.Item item;
                            CharSequence rawText;
                            if (clip != null && (item = clip.getItemAt(0)) != null
                                    && (rawText = item.getText()) != null) {
                                text = rawText.toString();
                            }
                        }
                    }
                    if (text == null || text.length() == 0) {
                        sendToPage(BridgeMessages.errorMessage(reqId, "denied"));
                    } else {
                        sendToPage(BridgeMessages.resultMessage(reqId, new JSONObject().put("text", text), 4));
                    }
                    return;
                }
                case "openExternal": {
                    Object urlArg = args.opt("url");
                    String url = urlArg instanceof String ? (String) urlArg : null;
                    // The URL must be a string of at most 4096 characters that parseHttpUrl
                    // accepts. Otherwise the reply is "bad-args".
                    if (url == null || url.length() > 4096 || UrlUtils.parseHttpUrl(url) == null) url = null;
                    if (url == null) {
                        sendToPage(BridgeMessages.errorMessage(reqId, "bad-args"));
                    } else {
                        openExternalUrl(url);
                        // openExternalUrl swallows a missing handler, so success is reported even
                        // when nothing opened.
                        sendToPage(BridgeMessages.resultMessage(reqId, null, 6));
                    }
                    return;
                }
                case "download": {
                    Object pathArg = args.opt("path");
                    String path = pathArg instanceof String ? (String) pathArg : null;
                    Pair request = null;
                    // The path must pass isValid. The name may be absent, JSON null or a string;
                    // any other type rejects the request. A name that sanitizes to "" becomes
                    // null.
                    if (UrlUtils.isValid(path)) {
                        Object nameArg = args.opt("name");
                        if (nameArg == null || nameArg == JSONObject.NULL || nameArg instanceof String) {
                            String rawName = nameArg instanceof String ? (String) nameArg : null;
                            String name;
                            if (rawName != null) {
                                name = FileNames.sanitize(rawName, "");
                                if (name.length() <= 0) name = null;
                            } else {
                                name = null;
                            }
                            request = new Pair(path, name);
                        }
                    }
                    if (request == null) {
                        sendToPage(BridgeMessages.errorMessage(reqId, "bad-args"));
                        return;
                    }
                    startDownload((String) request.getFirst(), (String) request.getSecond());
                    sendToPage(BridgeMessages.resultMessage(reqId, null, 6));
                    return;
                }
                case "screen.keepOn": {
                    Object onArg = args.opt("on");
                    Boolean on = onArg instanceof Boolean ? (Boolean) onArg : null;
                    if (on == null) {
                        sendToPage(BridgeMessages.errorMessage(reqId, "bad-args"));
                        return;
                    }
                    // The request's bind nonce is compared with this channel's binding nonce.
                    // sendStatusResult answers every outcome except ordinal 0 with an error.
                    String nonce = req.bind;
                    ChannelBinding binding = bindings.bindingFor(ch);
                    BindOutcome status = BindOutcome.UNCONFIRMED;
                    if (nonce == null || !nonce.equals(binding.nonce)) {
                        status = BindOutcome.UNBOUND;
                    }
                    sendStatusResult(ch, req, status);
                    if (status == BindOutcome.APPLIED) sendToPage(BridgeMessages.resultMessage(reqId, null, 6));
                    return;
                }
                case "device.info": {
                    long epoch = DeviceAuth.sessionEpoch;
                    long pageGeneration = ((AtomicLong) pageGate.first).get();
                    // The reply comes later from DeviceInfoReporter on ch, which gets the captured
                    // epoch and generation to check that the page is still current.
                    BuildersKt.launch(
                            LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DeviceInfoReporter(epoch, this, pageGeneration, ch, reqId, null));
                    return;
                }
                case "keyboard.get": {
                    JSONObject result = new JSONObject();
                    var cfg = getResources().getConfiguration();
                    // A keyboard counts as attached when the device reports keys and the hard
                    // keyboard is not hidden. onConfigurationChanged uses the same test.
                    boolean attached = cfg.keyboard != Configuration.KEYBOARD_NOKEYS && cfg.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
                    sendToPage(BridgeMessages.resultMessage(reqId, result.put("attached", attached), 4));
                    return;
                }
                case "window.get":
                    sendToPage(BridgeMessages.resultMessage(reqId, buildWindowInfo(), 4));
                    return;
                case "push.status":
                    sendToPage(BridgeMessages.resultMessage(reqId, buildPushStatus(), 4));
                    return;
                case "events.state": {
                    Object liveArg = args.opt("live");
                    Boolean live = liveArg instanceof Boolean ? (Boolean) liveArg : null;
                    if (live == null) {
                        sendToPage(BridgeMessages.errorMessage(reqId, "bad-args"));
                        return;
                    }
                    String nonce = req.bind;
                    ChannelBinding binding = bindings.bindingFor(ch);
                    BindOutcome status = BindOutcome.UNBOUND;
                    // SUPERSEDED when this channel's binding is not the active one. APPLIED only
                    // when the active binding's nonce matches the request. Only APPLIED changes
                    // Prefs.eventsLive and gets a result.
                    if (binding != (ChannelBinding) bindings.active) {
                        status = BindOutcome.SUPERSEDED;
                    } else if (nonce != null && nonce.equals(binding.nonce)) {
                        status = BindOutcome.APPLIED;
                    }
                    sendStatusResult(ch, req, status);
                    if (status == BindOutcome.APPLIED) {
                        Prefs.eventsLive = live;
                        sendToPage(BridgeMessages.resultMessage(reqId, null, 6));
                    }
                    return;
                }
                case "viewer.state": {
                    Object streamingArg = args.opt("streaming");
                    Boolean streaming = streamingArg instanceof Boolean ? (Boolean) streamingArg : null;
                    DeviceAuth received = null;
                    // Checks the shape of the arguments: streaming must be a boolean, browser
                    // absent, null or a string, and view absent, null or an integral number. Only
                    // then does the request go on to the bind check.
                    if (streaming != null) {
                        Object browserArg = args.opt("browser");
                        if (browserArg == null || browserArg == JSONObject.NULL || browserArg instanceof String) {
                            Object viewArg = args.opt("view");
                            if (viewArg == null || viewArg == JSONObject.NULL || (viewArg instanceof Integer || viewArg instanceof Long)) {
                                String browser = browserArg instanceof String ? (String) browserArg : null;
                                if (browser != null) {
                                    StringsKt.trim((CharSequence) StringsKt.take(browser, 128));
                                }
                                Number view = viewArg instanceof Number ? (Number) viewArg : null;
                                if (view != null) {
                                    view.intValue();
                                }
                                received = DeviceAuth.INSTANCE;
                            }
                        }
                    }
                    if (received == null) {
                        sendToPage(BridgeMessages.errorMessage(reqId, "bad-args"));
                        return;
                    }
                    String nonce = req.bind;
                    ChannelBinding binding = bindings.bindingFor(ch);
                    // A missing or mismatched nonce gives UNBOUND, a match gives UNCONFIRMED, and
                    // sendStatusResult answers both with errors.
                    sendStatusResult(ch, req, nonce == null || !nonce.equals(binding.nonce)
                            ? BindOutcome.UNBOUND : BindOutcome.UNCONFIRMED);
                    return;
                }
                case "back.done": {
                    Object idArg = args.opt("id");
                    Pair done;
                    if (!(idArg instanceof Integer) && !(idArg instanceof Long)) {
                        done = null;
                    } else {
                        // The id is boxed as Long, so the back-timeout map must use Long keys for
                        // remove to find it. A missing handled flag counts as false.
                        Long id = ((Number) idArg).longValue();
                        Object handledArg = args.opt("handled");
                        Boolean handled = handledArg instanceof Boolean ? (Boolean) handledArg : null;
                        Boolean handledValue = handled != null ? handled.booleanValue() : false;
                        done = new Pair(id, handledValue);
                    }
                    if (done == null) {
                        sendToPage(BridgeMessages.errorMessage(reqId, "bad-args"));
                        return;
                    }
                    // Acts only while the timeout is still pending. Then it cancels it and, if the
                    // page did not handle back, goes back natively. For example {id:7,
                    // handled:false} with timeout 7 pending calls goBackOrExit.
                    Runnable runnable = (Runnable) backTimeouts.remove(done.getFirst());
                    if (runnable != null) {
                        mainHandler.removeCallbacks(runnable);
                        if (!(Boolean) done.getSecond()) {
                            goBackOrExit();
                        }
                    }
                    sendToPage(BridgeMessages.resultMessage(reqId, null, 6));
                    return;
                }
                case "push.request": {
                    int sdk = Build.VERSION.SDK_INT;
                    // On API 33 and up without the permission, a previous waiting request is
                    // answered with the current status first. This request then waits for the
                    // permission result.
                    if (sdk >= 33 && sdk >= 33
                            && PermissionCompat.checkPermission(this,
                            "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        Long prevId = pendingPushId;
                        if (prevId != null) {
                            sendReply(pendingPushChannel,
                                    BridgeMessages.resultMessage(prevId.longValue(), buildPushStatus(), 4));
                        }
                        pendingPushId = reqId;
                        // The reply channel is the current bridge, not ch.
                        pendingPushChannel = bridge;
                        SharedPreferences preferences = Prefs.preferences;
                        if (preferences != null) {
                            var edit = preferences.edit();
                            if (edit != null) {
                                // notifAsked lets buildPushStatus tell "denied" from "prompt" once
                                // the prompt has been shown.
                                SharedPreferences.Editor editor = edit.putBoolean("notifAsked", true);
                                if (editor != null) {
                                    editor.apply();
                                }
                            }
                        }
                        try {
                            notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                        } catch (Exception e) {
                            pendingPushId = null;
                            pendingPushChannel = null;
                            sendToPage(BridgeMessages.errorMessage(reqId, "failed"));
                        }
                        return;
                    }
                    // With the permission already granted, or below API 33, the status is returned
                    // at once.
                    sendToPage(BridgeMessages.resultMessage(reqId, buildPushStatus(), 4));
                    return;
                }
                case "haptic": {
                    // WebView.performHapticFeedback honors the system touch feedback setting.
                    Object kindArg = args.opt("kind");
                    String kind = kindArg instanceof String ? (String) kindArg : null;
                    if (kind == null || !kind.equals("tick") && !kind.equals("press") && !kind.equals("long")) {
                        kind = null;
                    }
                    if (kind == null) {
                        sendToPage(BridgeMessages.errorMessage(reqId, "bad-args"));
                        return;
                    }
                    int feedback = HapticFeedbackConstants.CLOCK_TICK;
                    if (!kind.equals("tick")) {
                        // tick maps to CLOCK_TICK, press to KEYBOARD_TAP and long to LONG_PRESS.
                        // The reply is sent even when no WebView exists.
                        feedback = kind.equals("press") ? HapticFeedbackConstants.KEYBOARD_TAP : HapticFeedbackConstants.LONG_PRESS;
                    }
                    View hv = webView;
                    if (hv != null) {
                        hv.performHapticFeedback(feedback);
                    }
                    sendToPage(BridgeMessages.resultMessage(reqId, null, 6));
                    return;
                }
                default:
                    break;
            }
            // Reached only when no case matched the method name.
            sendToPage(BridgeMessages.errorMessage(reqId, "unknown-method"));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // -- Intent handling (ACTION_VIEW deep-link + notification-tap intent) ---

    /** Navigate the WebView to a URL, starting a new page generation unless the tracker reports otherwise. */
    public final void loadUrl(String url) {
        var oldV = webView;
        // A null from advance starts a new page generation. For example, 5 becomes 6, and
        // coroutines holding 5 then fail isCurrent.
        if (documentChallenges.advance(oldV, oldV) == null) {
            ((AtomicLong) pageGate.first).incrementAndGet();
        }
        // currentUrl is what onSaveInstanceState stores. lastInternalUrl keeps only internal pages
        // other than /login.
        currentUrl = url;
        if (UrlUtils.classify(url, AppUrls.baseUrl) == UrlPolicy.INTERNAL
                && !UrlUtils.hasPath(url, "/login")) {
            lastInternalUrl = url;
        }
        statusView.setVisibility(View.GONE);
        // Back-timeouts belong to the page being replaced, so they are cancelled before the new
        // load.
        cancelPendingCallbacks();

        // X-RB-App identifies the app to the server.
        var v = webView;
        if (v != null) {
            v.loadUrl(url, MapsKt.mapOf(new Pair<>("X-RB-App", "android/2")));
        }
    }

    /** Opens a URL outside the app through the built intent and its options. */
    public final void openExternalUrl(String url) {
        try {
            // The builder returns the Intent as first and its start options Bundle as second. A
            // missing handler is ignored.
            CounterStore built = new IntentBuilder().build();
            Uri uri = Uri.parse(url);
            Intent intent = (Intent) built.first;
            intent.setData(uri);
            startActivity(intent, (Bundle) built.second);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** Loads a URL directly when the page is settled or it is not same-origin;
     *  otherwise starts a checked navigation in a new page generation. */
    public final void navigateTo(String url) {
        // A settled page or a URL from another origin loads directly. Otherwise a new generation
        // is taken and CheckedNavigation runs with it.
        if (pageLoaded && initialized || !UrlUtils.sameOrigin(url, AppUrls.baseUrl)) {
            loadUrl(url);
            return;
        }
        long pageGeneration = ((AtomicLong) pageGate.first).incrementAndGet();
        BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CheckedNavigation(this, pageGeneration, url, null));
    }

    /** Opens a URL with an ACTION_VIEW intent; returns whether an activity handled it. */
    public final boolean openViewIntent(String url) {
        boolean opened = false;
        try {
            // Returns false only when no activity accepts the view intent.
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            opened = true;
        } catch (ActivityNotFoundException ignored) {
        }
        return opened;
    }

    // -- JS bridge transport --------------------------------------------------

    /** Sends a message on a channel, adding the channel's bind nonce when missing. */
    public final void sendReply(WebMessagePoster ch, String json) {
        try {
            if (ch == null) {
                return;
            }
            // The test is a plain substring search, so a message already containing "bind":
            // anywhere is posted unchanged. For example, {"id":1} is posted as
            // {"id":1,"bind":"<channel nonce>"}.
            if (!StringsKt.contains(json, "\"bind\":", false)) {
                JSONObject object = new JSONObject(json);
                json = object.put("bind", bindings.bindingFor(ch).nonce).toString();
            }
            ch.post(json);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Sends a message to the page over the current bridge channel. */
    public final void sendToPage(String json) {
        sendReply(bridge, json);
    }

    public final void restoreOrLoad(Bundle savedInstanceState, String startUrl) {
        // The saved URL is the one onSaveInstanceState wrote under rb_url_state.
        String savedUrl = savedInstanceState != null
                ? savedInstanceState.getString("rb_url_state") : null;
        // Saved WebView state is used only when it belongs to the start URL.
        boolean stateRestored;
        restore: {
            if (savedInstanceState != null) {
                // restoreState returns null when it fails, and any exception also leads to a fresh
                // load.
                if (Intrinsics.areEqual(startUrl, savedUrl)) {
                    try {
                        WebView wview;
                        WebBackForwardList restoredList;
                        wview = webView;
                        restoredList = wview != null ? wview.restoreState(savedInstanceState) : null;
                        stateRestored = restoredList != null;
                        break restore;
                    } catch (Exception e) {
                    }
                }
            }
            stateRestored = false;
        }
        if (stateRestored) {
            // No loadUrl call is made on this path, so the page generation is not advanced.
            currentUrl = savedUrl;
            // The status overlay, which loadUrl would hide, must not cover the restored page.
            statusView.setVisibility(View.GONE);
        } else {
            loadUrl(startUrl);
        }
    }

    public final void sendEvent(String event, JSONObject detail) {
        // Events go to the active binding's channel rather than to bridge. With no active binding,
        // nothing is sent.
        ChannelBinding binding = (ChannelBinding) bindings.active;
        WebMessagePoster target = binding != null ? binding.channel : null;
        if (target != null) sendReply(target, BridgeMessages.eventMessage(event, detail));
    }

    public final void notifyImeChanged() {
        try {
            // The IME height in px is windowBottom minus visibleBottom, clamped at 0, then divided
            // by density. For example, 2400 − 1500 = 900 px at density 2.0 gives 450.0. The event
            // is sent only when height or the animating flag changes.
            int overlap = (windowBottom - visibleBottom);
            int h = overlap > 0 ? overlap : 0;
            float css = h / density;
            // The dedup key combines height and flag, for example "450.0/false".
            String state = css + "/" + imeAnimating;
            if (Intrinsics.areEqual(state, lastImeState)) return;
            lastImeState = state;
            JSONObject detail = new JSONObject().put("height", css).put("visible", h > 0).put("animating", imeAnimating);
            sendEvent("ime", detail);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void notifyWindowChanged() {
        JSONObject info = buildWindowInfo();
        String serialized = info.toString();
        // Compares the serialized JSON, so the event is sent only when some window value changed.
        if (serialized.equals(lastWindowState)) return;
        lastWindowState = serialized;
        sendEvent("window", info);
    }

    /** Replies with the error matching a lease status; an unbound channel is also asked to bind. */
    public final void sendStatusResult(WebMessagePoster ch, BridgeRequest req, BindOutcome lease) {
        // Maps by enum position. Ordinal 0 sends nothing, and ordinals 1, 2 and 3 send unbound,
        // superseded and unconfirmed. Reordering BindOutcome changes this mapping.
        int index = lease.ordinal();
        if (index == 0) {
            return;
        }
        long reqId = req.id;
        switch (index) {
            case 1:
                sendToPage(BridgeMessages.errorMessage(reqId, "unbound"));
                // The unbound case also posts an empty bind event on ch itself, which may differ
                // from the current bridge.
                sendReply(ch,
                        BridgeMessages.eventMessage("bind", new JSONObject()));
                return;
            case 2:
                sendToPage(BridgeMessages.errorMessage(reqId, "superseded"));
                return;
            case 3:
                sendToPage(BridgeMessages.errorMessage(reqId, "unconfirmed"));
                return;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    // -------------------------------------------------------------------------
    public final JSONObject buildPushStatus() {
        try {
            String perm;
            // On API 33 and up: granted when held. Otherwise denied when the prompt was shown
            // before and no rationale is due, else prompt. For example, asked with no rationale
            // gives "denied", and never asked gives "prompt". Below 33, the app-level notification
            // setting decides.
            if (Build.VERSION.SDK_INT >= 33) {
                if (PermissionCompat.checkPermission(this, "android.permission.POST_NOTIFICATIONS")
                        == PackageManager.PERMISSION_GRANTED) {
                    perm = "granted";
                } else {
                    SharedPreferences preferences = Prefs.preferences;
                    perm = ((preferences != null ? preferences.getBoolean("notifAsked", false) : false)
                            && !shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS"))
                            ? "denied" : "prompt";
                }
            } else {
                perm = NotificationChecks.areNotificationsEnabled(new NotificationManagerWrapper(this).manager)
                        ? "granted" : "denied";
            }
            JSONObject statusObj = new JSONObject().put("permission", perm);
            boolean registered = false;
            try {
                getApplicationContext();
                ArrayList list;
                // The registry is copied under its lock. Any failure counts as not registered.
                synchronized (PushRegistry.lock) {
                    list = new ArrayList<>(PushRegistry.instances.values());
                }
                registered = !list.isEmpty();
            } catch (Throwable ignored) {
            }
            boolean token = false;
            // token is true only with at least one registry instance and a non-empty stored
            // pushToken.
            if (registered) {
                String last = Prefs.get("pushToken");
                if (last != null && last.length() != 0) {
                    token = true;
                }
            }
            return statusObj.put("token", token);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Sets light or dark system bar icons to match the night mode. */
    public final void updateSystemBarStyle() {
        // 0x30 is the night-mode mask and 32 means night, so light bar icons are used only in day
        // mode.
        boolean night = (getResources().getConfiguration().uiMode & 0x30) == 32;
        Window window = getWindow();
        getWindow().getDecorView();
        SystemBarsController controller;
        if (Build.VERSION.SDK_INT >= 30) {
            controller = new BarsControllerApi30(window);
        } else {
            controller = new BarsControllerLegacy(window);
        }
        boolean light = !night;
        controller.setLightStatusBars(light);
        controller.setLightNavigationBars(light);
    }

    /** Window size in dp, size class, fold posture and hinge position relative to the content. */
    public final JSONObject buildWindowInfo() {
        try {
            Rect bounds = WindowMetricsHolder.calculator.compute(this).bounds.toRect();
            FoldFeature fold = foldingInfo;
            HingeRect hinge = null;
            // Posture is flat unless the fold is half opened. A fold wider than tall gives
            // tabletop, otherwise book.
            boolean halfOpened = Intrinsics.areEqual(fold != null ? fold.state : null, FoldValue.HALF_OPENED);
            FoldValue horizontal = FoldValue.HORIZONTAL;
            FoldValue orientation;
            if (fold != null) {
                FoldBounds foldBounds = fold.bounds;
                orientation = foldBounds.width() > foldBounds.height() ? horizontal : FoldValue.VERTICAL;
            } else {
                orientation = null;
            }
            boolean isHorizontal = Intrinsics.areEqual(orientation, horizontal);
            String posture = !halfOpened ? "flat" : isHorizontal ? "tabletop" : "book";
            int paddingLeft = contentFrame.getPaddingLeft();
            int paddingTop = contentFrame.getPaddingTop();
            // Content size is the window size minus the frame padding, floored at 1 so the dp
            // values stay positive.
            int width = Math.max(1, bounds.width() - paddingLeft - contentFrame.getPaddingRight());
            int height = Math.max(1, bounds.height() - paddingTop - contentFrame.getPaddingBottom());
            if (fold != null) {
                Rect hingeBounds = fold.bounds.toRect();
                // The hinge is moved into content coordinates by subtracting the top and left
                // padding.
                hinge = new HingeRect(hingeBounds.top - paddingTop, hingeBounds.left - paddingLeft,
                        hingeBounds.width(), hingeBounds.height());
            }
            float d = density;
            int widthDp = MainScreenRules.toDp(width, d);
            JSONObject info = new JSONObject().put("widthDp", widthDp).put("heightDp", MainScreenRules.toDp(height, d))
                    .put("cls", widthDp < 600 ? "compact" : widthDp < 840 ? "medium" : "expanded").put("posture", posture);
            info.put("hinge",
                    hinge == null ? JSONObject.NULL
                    : new JSONObject().put("top", MainScreenRules.toDp(hinge.top, d)).put("left", MainScreenRules.toDp(hinge.left, d))
                    .put("width", MainScreenRules.toDp(hinge.width, d)).put("height", MainScreenRules.toDp(hinge.height, d)));
            return info;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // -- Downloads and webview handlers --------------------------------------

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Density is refreshed before any event is built, so the dp and IME values use the new
            // display.
            density = getResources().getDisplayMetrics().density;
            updateSystemBarStyle();
            var config = getResources().getConfiguration();
            boolean attached = config.keyboard != Configuration.KEYBOARD_NOKEYS && config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
            String state = String.valueOf(attached);
            // The keyboard event is sent only when the attached state changes.
            if (!Intrinsics.areEqual(state, lastKeyboardState)) {
                lastKeyboardState = state;
                sendEvent("keyboard", new JSONObject().put("attached", attached));
            }
            notifyWindowChanged();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The splash screen stays up while the keep-on condition holds.
        int sdk = Build.VERSION.SDK_INT;
        ClaimSlot splash;
        if (sdk >= 31) {
            splash = new SplashScreenApi31(this);
        } else {
            splash = new ClaimSlot(this);
        }
        splash.install();
        super.onCreate(savedInstanceState);
        splash.setKeepOnCondition(new MainActivityCallbacks(this, 5));

        mainHandler.postDelayed(new SplashTimeoutTask(4, this), (long) LOAD_TIMEOUT_MS);

        density = getResources().getDisplayMetrics().density;

        // The activity draws edge-to-edge.
        var wnd = getWindow();
        // API 30 and up turns off decor fitting; older versions set the equivalent layout flags.
        if (sdk >= 30) {
            DecorFitting.setDecorFitsSystemWindows(wnd, false);
        } else {
            View decorView = wnd.getDecorView();
            decorView.setSystemUiVisibility(
                    decorView.getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (sdk >= 29) {
            SystemBarsStyle.applyEdgeToEdge(getWindow());
        }

        // Root layout: content frame holding the WebView and the native status overlay.
        var root = new FrameLayout(this);
        root.setBackgroundColor(Compat.resolveColor(this, android.R.attr.colorBackground));
        contentFrame = new FrameLayout(this);
        root.addView(contentFrame,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        statusView = new MessageView(this);
        contentFrame.addView(statusView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        updateSystemBarStyle();

        // Window insets and IME animation tracking.
        var rootView = root;
        // Variant 1 of MainActivityCallbacks handles inset changes.
        InsetsCompat.setInsetsListener(rootView, new MainActivityCallbacks(this, 1));
        var imeSync = new ImeAnimationSync(this, rootView);
        // API 30 and up uses the platform insets animation callback. Older versions store an
        // InsetsListener under a tag and install it as the apply listener only when none was
        // tagged.
        if (sdk >= 30) {
            rootView.setWindowInsetsAnimationCallback(new InsetsAnimationCallback(imeSync));
        } else {
            Object tag = rootView.getTag(R.id.tag_on_apply_window_listener);
            InsetsListener insetsListener = new InsetsListener(rootView, imeSync);
            rootView.setTag(R.id.tag_window_insets_animation_callback, insetsListener);
            if (tag == null) {
                rootView.setOnApplyWindowInsetsListener(insetsListener);
            }
        }
        // Asks for an inset pass now, so the listeners get their first values.
        InsetsRequester.requestApply(rootView);

        getOnBackPressedDispatcher().addCallback(this, backCallback);

        BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new WindowLayoutWatcher(this, null));

        // Without the required WebView features, show a message page instead.
        if (!FeatureSupport.isEnabled("WEB_MESSAGE_LISTENER")
                || !FeatureSupport.isEnabled("DOCUMENT_START_SCRIPT")) {
            keepSplash = false;
            fallbackShown = true;
            Prefs.eventsLive = false;
            statusView.show(getString(R.string.webview_required_title),
                    getString(R.string.webview_required_body), getString(R.string.button_update_chrome), new MessageButtonAction(this, 0));
            return;
        }

        webView = createWebView();

        // Initial load = saved-state restore on rotation/recreation, else the
        // deep-link (ACTION_VIEW) or notification-tap target, else the base.
        var intent = savedInstanceState != null ? null : getIntent();
        // With saved state, the intent is ignored and the saved URL is used. Otherwise the intent
        // target is used, falling back to the base URL.
        String intentUrl = savedInstanceState != null
                ? savedInstanceState.getString("rb_url_state")
                : null;
        if (intentUrl == null) {
            intentUrl = extractIntentUrl(intent);
            if (intentUrl == null) intentUrl = AppUrls.baseUrl + "/";
        }
        String startUrl = intentUrl;
        Context ctx = getApplicationContext();
        long epoch = DeviceAuth.sessionEpoch;
        long pageGeneration = ((AtomicLong) pageGate.first).get();
        // StartupRouter gets the saved state and the captured generation and epoch to pick between
        // restoring and loading.
        BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartupRouter(this, startUrl, pageGeneration, epoch, savedInstanceState, ctx, null));
    }

    @Override
    public final void onDestroy() {
        // Retire every captured generation first so suspended callbacks fail on entry.
        var gate = pageGate;
        ((AtomicBoolean) gate.second).set(false);
        ((AtomicLong) gate.first).incrementAndGet();
        // Cancel pending back-timeout and other posted runnables.
        mainHandler.removeCallbacksAndMessages(null);
        // Clearing the active binding stops sendEvent from posting during and after teardown.
        backTimeouts.clear();
        bindings.active = null;
        // The shared Prefs.dispatcher is reset to TypefaceProvider.DEFAULT.
        Prefs.dispatcher = TypefaceProvider.DEFAULT;
        // Release a pending file chooser callback; its result can no longer arrive.
        var callback = filePathCallback;
        if (callback != null) callback.onReceiveValue(null);
        filePathCallback = null;
        var v = webView;
        // Destroyed while webView still refers to it, so destroyWebView also removes the script
        // handle. The field is cleared afterwards.
        if (v != null) destroyWebView(v);
        webView = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);

        if (fallbackShown) return;
        String url = extractIntentUrl(intent);
        if (url == null) return;
        // Before the activity is ready, only the last URL is kept in pendingUrl.
        if (readyForIntent) {
            navigateTo(url);
        } else {
            pendingUrl = url;
        }
    }

    // -- Lifecycle ------------------------------------------------------------

    @Override
    public final void onPause() {
        // LifecycleStepJob runs on the app-wide scope before super.onPause.
        BuildersKt.launch(Prefs.appScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LifecycleStepJob(2, null));
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current URL and, on top of it, the WebView state.
        outState.putString("rb_url_state", currentUrl);
        // State save failures are swallowed, so the URL saved above is kept.
        try {
            var wv = webView;
            if (wv != null) wv.saveState(outState);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onStart() {
        try {
            super.onStart();
            // Marks the app as in the foreground and resumes the WebView before telling the page.
            Prefs.inForeground = true;
            var wv = webView;
            if (wv != null) {
                wv.onResume();
            }
            JSONObject detail = new JSONObject().put("state", "foreground");
            sendEvent("lifecycle", detail);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onStop() {
        try {
            // The page is told it is going to the background before the WebView pauses.
            JSONObject detail = new JSONObject().put("state", "background");
            sendEvent("lifecycle", detail);
            var wv = webView;
            if (wv != null) {
                wv.onPause();
            }
            Prefs.inForeground = false;
            super.onStop();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Applies the shared keep-screen-on state to the WebView. */
    public final void applyKeepScreenOn() {
        // Reads the first value of the shared pair as the keep-on flag. Nothing is applied while
        // no WebView exists.
        boolean keepOn = (Boolean) ((Pair) ((ImeAnimationSync) Prefs.keepScreenOn.holder).value).getFirst();
        View view = webView;
        if (view != null) {
            view.setKeepScreenOn(keepOn);
        }
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Throws the given throwable unchanged, checked or not. The declared return type lets
        // callers write throw sneakyThrow(e) so the compiler sees the path end.
        throw (T) thrown;
    }
}
