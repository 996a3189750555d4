/*
 * Shared helpers for the activity's session coroutines. FlowBlock lets a Kotlin suspend body be
 * launched where a Java suspend lambda is expected. onIo casts a Java SuspendLambda to a
 * CoroutineScope block and runs it with withContext on IO, and snapshotOf reads the login snapshot
 * through it. signInWithDevice and settle do the server-facing work and return plain results. show
 * and continueTo then apply those results through ValueHolder, each gated by page-generation and
 * epoch checks.
 */
package app.sync

import android.content.Context
import android.os.Bundle
import app.download.SessionResultTarget
import app.libversion.ValueHolder
import com.valtenex.app.MainActivity
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A coroutine block the activity launches from Java like a suspend lambda
 * (`BuildersKt.launch(scope, context, start, block)`); each launch runs [body] once. The trailing
 * `Continuation` parameter of the subclasses' constructors only mirrors the Java bodies' shape.
 */
abstract class FlowBlock : (Any?, Any?) -> Any? {
    protected abstract suspend fun body()

    /**
     * startCoroutineUninterceptedOrReturn runs body on the calling thread until its first
     * suspension. It returns COROUTINE_SUSPENDED if the body suspends, or Unit if it finishes, and
     * the scope argument plays no part.
     */
    @Suppress("UNCHECKED_CAST")
    final override fun invoke(scope: Any?, completion: Any?): Any? =
        this::body.startCoroutineUninterceptedOrReturn(completion as Continuation<Unit>)
}

/** Runs one of the Java coroutine bodies (DeviceSignInJob, LoginCheckJob, …) on the IO dispatcher. */
@Suppress("UNCHECKED_CAST")
internal suspend fun <T> onIo(body: Any): T =
    withContext(Dispatchers.IO, body as suspend CoroutineScope.() -> T)

/** Cookie header and stored device id now (LoginSnapshotLoader); null when either can't be read. */
internal suspend fun snapshotOf(activity: MainActivity, ctx: Context): LoginSnapshot? =
    onIo(LoginSnapshotLoader(activity, ctx, null))

/** A device sign-in's outcome, the forget it led to and the session it ran for. */
internal class SignIn(val status: SignInStatus, val mode: ForgetMode, val session: SessionInfo)

/**
 * Signs in with the stored device credential ([loader] is DeviceSignInJob or DeviceSignInLoader: the login
 * and the account of the current cookie) and installs the new session cookie, unless the cookie
 * store is signed in to another account or its account can't be confirmed. A revoked device is
 * forgotten as DeviceAuth.resolveLogoutAction decides. Null when [current] fails once the answer
 * is in.
 */
internal suspend fun signInWithDevice(
    ctx: Context,
    snapshot: LoginSnapshot,
    loader: Any,
    current: () -> Boolean,
): SignIn? {
    // The pair is split into check, the device-login result, and account, the status of the
    // account behind the current cookie.
    val (check, account) = onIo<Pair<SessionCheck, AccountStatus>>(loader)
    // The currency check runs after the answer arrives, so a page change during the login discards
    // even a confirmed result before any cookie is installed.
    if (!current()) return null
    val none = ForgetMode.NONE
    return when (check) {
        is SessionConfirmed -> {
            // The expected session takes the device id from the server answer, while the cookie
            // and ticket come from the snapshot.
            val expected = SessionInfo(snapshot.cookie, check.deviceId, snapshot.ticket)
            when (DeviceAuth.resolveInstallChoice(account.identity, check.name)) {
                InstallChoice.INSTALL -> {
                    val installed = withContext(Dispatchers.IO) {
                        DeviceAuth.installSessionCookies(ctx, expected, check.cookies, check.deviceId)
                    }
                    // A failed install is reported as OFFLINE, the same status as a transient
                    // failure.
                    SignIn(if (installed) SignInStatus.OK else SignInStatus.OFFLINE, none, expected)
                }
                InstallChoice.KEEP_JAR -> SignIn(SignInStatus.OTHER_ACCOUNT, none, expected)
                InstallChoice.LEAVE_UNKNOWN -> SignIn(SignInStatus.OFFLINE, none, expected)
            }
        }
        is OfflineDevice -> SignIn(SignInStatus.OFFLINE, none, SessionInfo(snapshot.cookie, snapshot.device, snapshot.ticket))
        is SessionRejected -> {
            val expected = SessionInfo(snapshot.cookie, check.deviceId, snapshot.ticket)
            // For a revoked device, resolveLogoutAction runs on IO and its mode is returned so the
            // caller can apply the forget.
            val mode = withContext(Dispatchers.IO) { DeviceAuth.resolveLogoutAction(ctx, expected) }
            SignIn(SignInStatus.REVOKED, mode, expected)
        }
        // The offline and mismatch results keep the snapshot's own device id in their session.
        SessionMismatch -> SignIn(SignInStatus.NONE, none, SessionInfo(snapshot.cookie, snapshot.device, snapshot.ticket))
    }
}

/** What [settle] did: the session it ran for, what it forgot, and whether it installed a cookie. */
internal class Settled(val session: SessionInfo, val mode: ForgetMode, val signedIn: Boolean)

/**
 * Brings the device account in line with the web session before a page of [pageGen] shows: with
 * no session cookie it signs in with the stored device; with one it checks that the stored device
 * is still listed (then sends a changed push token), or registers this phone when none is stored
 * and the cookie is signed in. Work whose page generation or epoch went stale is not done.
 */
internal suspend fun settle(activity: MainActivity, pageGen: Long, epoch: Long, ctx: Context): Settled {
    val snapshot = snapshotOf(activity, ctx)
    val session = SessionInfo(snapshot?.cookie, snapshot?.device, epoch)
    val unchanged = Settled(session, ForgetMode.NONE, false)
    /**
     * A null snapshot, or one taken under another epoch, returns unchanged without any server
     * call; for example, epoch 5 with ticket 4 stops here.
     */
    if (snapshot == null || snapshot.ticket != epoch) return unchanged
    val pageCheck = PageCurrentCheck(activity, pageGen, 0)
    /**
     * current combines GuardedTask over the snapshot with the page check; == true treats a null
     * result as false.
     */
    val current = { GuardedTask(snapshot, 0, pageCheck).invoke() == true }
    val cookie = snapshot.cookie
    when {
        // A page that is already stale does nothing and falls through to unchanged.
        !current() -> {}
        snapshot.device == null -> {
            // Registration needs a cookie and a true answer from LoginCheckJob(2). current is
            // checked again after that call, before DeviceSyncFunction kind 1 runs.
            if (cookie != null && onIo<Boolean>(LoginCheckJob(2, null)) && current()) {
                withContext(Dispatchers.IO) { DeviceSyncFunction(ctx, 1).invoke(session) }
            }
        }
        cookie == null -> {
            // A null from signInWithDevice means the page went stale during the login; signedIn is
            // true only for OK.
            val signIn = signInWithDevice(ctx, snapshot, DeviceSignInJob(ctx, null), current) ?: return unchanged
            return Settled(signIn.session, signIn.mode, signIn.status == SignInStatus.OK)
        }
        else -> when (withContext(Dispatchers.IO) { DeviceSyncFunction(ctx, 0).invoke(session) }) {
            // When the device is still listed, ActionDispatcher kind 0 runs for epoch with the
            // same page check.
            DeviceListState.CURRENT -> withContext(Dispatchers.IO) { ActionDispatcher(ctx, 0, pageCheck).invoke(epoch) }
            // No longer listed: DeviceSyncFunction forgot the device, and its cookie when the
            // cookie was the device's.
            DeviceListState.OTHER -> {
                val now = withContext(Dispatchers.IO) { SessionHelper.getSessionCookie() }
                // If the current Cookie header equals the snapshot's, only the device was
                // forgotten; if it changed or is gone, the cookie went too. For example, "a=1" in
                // both gives FORGET_DEVICE.
                val mode = if (now == CookieHeader(cookie)) ForgetMode.FORGET_DEVICE else ForgetMode.FORGET_DEVICE_AND_COOKIE
                return Settled(session, mode, false)
            }
            else -> {}
        }
    }
    /**
     * Registration, an unknown list state and the still-listed case all end here, reporting no
     * forget and no sign-in.
     */
    return unchanged
}

/**
 * Applies a job's result through ValueHolder.handleSessionResult: it navigates only while
 * [pageGen] is current and the epoch is [epoch] (or the one [session] moved to by its own forget).
 */
internal fun show(
    activity: MainActivity,
    savedState: Bundle?,
    pageGen: Long,
    epoch: Long,
    session: SessionInfo,
    action: SessionAction,
    mode: ForgetMode,
    target: String,
) {
    // The sink gets its own kind-1 PageCurrentCheck for pageGen. The navigation check passed to
    // handleSessionResult additionally covers the epoch and the session.
    val sink = SessionResultTarget(activity, savedState, PageCurrentCheck(activity, pageGen, 1))
    ValueHolder(3, sink).handleSessionResult(action, mode, target, NavigationCurrentCheck(activity, epoch, session, pageGen, 0))
}

/**
 * Continues to [target] with what [settled] did; when that result went stale while [pageGen] is
 * still the newest page, [target] is shown plainly instead, so the navigation is not lost.
 */
internal fun continueTo(activity: MainActivity, savedState: Bundle?, pageGen: Long, epoch: Long, settled: Settled, target: String) {
    // Unlike in show, the navigation check runs at once here; if it passes, show applies the
    // settled forget and continues to target.
    if (NavigationCurrentCheck(activity, epoch, settled.session, pageGen, 0).invoke()) {
        show(activity, savedState, pageGen, epoch, settled.session, SessionAction.CONTINUE, settled.mode, target)
    } else if (activity.pageGate.isCurrent(pageGen)) {
        // Only the newest page falls back to a plain restore or load; an older page does nothing,
        // so neither its result nor a navigation is applied.
        activity.restoreOrLoad(savedState, target)
    }
}
