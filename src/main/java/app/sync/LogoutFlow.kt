/*
 * Handles a cancelled logout load as a FlowBlock: it reads the cookie and stored device through
 * snapshotOf, asks DeviceAuth.resolveLogoutAction on the IO dispatcher how much to forget, and
 * hands the result to show with CONTINUE so url opens.
 */
package app.sync

import android.content.Context
import com.valtenex.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/**
 * The user followed the base origin's /logout, whose load was cancelled: forgets the stored device
 * (and the session cookie when it is the device's) as DeviceAuth.resolveLogoutAction decides, then
 * opens [url].
 */
class LogoutFlow(
    private val activity: MainActivity,
    private val navGen: Long,
    private val epoch: Long,
    private val url: String,
    private val ctx: Context,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : FlowBlock() {
    override suspend fun body() {
        val snapshot = snapshotOf(activity, ctx)
        // The session always carries epoch; with a null snapshot its cookie and device are null
        // and the mode ends up NONE.
        val session = SessionInfo(snapshot?.cookie, snapshot?.device, epoch)
        // Only a stored device can be forgotten; without one the logout page alone signs out.
        val mode = if (snapshot?.device != null && snapshot.ticket == epoch) {
            withContext(Dispatchers.IO) { DeviceAuth.resolveLogoutAction(ctx, session) }
        } else {
            ForgetMode.NONE
        }
        show(activity, null, navGen, epoch, session, SessionAction.CONTINUE, mode, url)
    }
}
