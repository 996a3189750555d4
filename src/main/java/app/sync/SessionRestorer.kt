/*
 * Finishes a session-restoring navigation, then hands the activity's navigation queue on. The
 * outcome of settle picks one of three page actions, and the finally block always releases the
 * claim and starts the newest waiting navigation, even when settling throws or is cancelled.
 */
package app.sync

import android.content.Context
import com.valtenex.app.MainActivity
import kotlin.coroutines.Continuation

/**
 * The session-restoring navigation of [claim], a confirmed page while the activity is not yet
 * settled: settles the device account; reloads the page when a sign-in installed the session
 * cookie, goes home when the device was forgotten with its cookie, else marks the page loaded.
 * Then it frees the queue and runs the newest claim that waited.
 */
class SessionRestorer(
    private val claim: Claim,
    private val activity: MainActivity,
    private val pageGen: Long,
    private val epoch: Long,
    private val ctx: Context,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : FlowBlock() {
    override suspend fun body() {
        try {
            // When none of the branches below applies and the page is no longer current, nothing
            // is shown or marked.
            val settled = settle(activity, pageGen, epoch, ctx)
            when {
                settled.signedIn ->
                    show(activity, null, pageGen, epoch, settled.session, SessionAction.CONTINUE, settled.mode, claim.url)
                settled.mode != ForgetMode.NONE ->
                    show(activity, null, pageGen, epoch, settled.session, SessionAction.HOME, settled.mode, claim.url)
                // Only a page still current for pageGen is marked loaded, so a newer page started
                // meanwhile is not flagged by this flow.
                activity.pageGate.isCurrent(pageGen) -> activity.pageLoaded = true
            }
        } finally {
            val slot = activity.navigationQueue
            val next = synchronized(slot) {
                // Identity check: the slot is cleared only while this claim still owns it, so a
                // newer current claim stays in place.
                if (slot.current === claim) slot.current = null
                // pending is read and cleared under the same lock, so two finishing flows cannot
                // both take the same waiting claim.
                slot.pending.also { slot.pending = null }
            }
            // The next navigation starts after the lock is released, so the lock is not held while
            // it runs.
            if (next != null) activity.handleNavigation(next.url, next.navigation, next.ticket)
        }
    }
}
