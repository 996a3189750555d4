/*
 * Runs as a FlowBlock. It takes a snapshot and gives up unless the snapshot belongs to epoch and
 * names a device. It then calls signInWithDevice with a DeviceSignInLoader and a currency check
 * built from EpochCheck and PageCurrentCheck. OK continues with CONTINUE, REVOKED goes HOME with
 * the sign-in's forget mode, and other statuses do nothing.
 */
package app.sync

import android.content.Context
import com.valtenex.app.MainActivity
import kotlin.coroutines.Continuation

/**
 * A /login page started: signs in with the stored device credential and, once the session cookie
 * is installed, returns to the last internal page. A revoked device is forgotten (home when its
 * cookie went too); otherwise the login page stays. Always ends the in-flight login handling.
 */
class RestoreAccountCoroutine(
    private val activity: MainActivity,
    private val pageGen: Long,
    private val epoch: Long,
    private val loginUrl: String,
    private val ctx: Context,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : FlowBlock() {
    override suspend fun body() {
        try {
            val snapshot = snapshotOf(activity, ctx) ?: return
            if (snapshot.ticket != epoch || snapshot.device == null) return
            // loginGen is read on every call, so a login page that appears during the sign-in
            // becomes the page the check follows.
            val current = { EpochCheck(epoch, PageCurrentCheck(activity, loginGen(), 2), 0).invoke() }
            val signIn = signInWithDevice(ctx, snapshot, DeviceSignInLoader(ctx, null), current) ?: return
            when (signIn.status) {
                // The site root is used only when no internal page has been recorded.
                SignInStatus.OK -> show(activity, null, loginGen(), epoch, signIn.session, SessionAction.CONTINUE,
                    ForgetMode.NONE, activity.lastInternalUrl ?: AppUrls.baseUrl + "/")
                SignInStatus.REVOKED -> show(activity, null, loginGen(), epoch, signIn.session, SessionAction.HOME,
                    signIn.mode, loginUrl)
                else -> {}
            }
        } finally {
            activity.loginRestoreRunning = false
        }
    }

    /** The login page showing now: one that started while this ran (loginPageDuringRestore) takes over. */
    private fun loginGen(): Long = maxOf(pageGen, activity.loginPageDuringRestore?.second as? Long ?: pageGen)
}
