/*
 * Runs the first page of a new activity: it settles the account, loads exactly one target, and
 * then, in a finally block, opens the activity to intents when the page gate's flag is set. If
 * settling throws, nothing is loaded, but the finally block still runs.
 */
package app.sync

import android.content.Context
import android.os.Bundle
import com.valtenex.app.MainActivity
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation

/**
 * The first page of a new activity: settles the device account with the web session (signs in
 * with the stored device, checks it, or registers this phone), shows [startUrl] (restoring
 * [savedState] when it belongs to it) or the deep link kept meanwhile, then lets deep links in.
 */
class StartupRouter(
    private val activity: MainActivity,
    private val startUrl: String,
    private val pageGen: Long,
    private val epoch: Long,
    private val savedState: Bundle?,
    private val ctx: Context,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : FlowBlock() {
    override suspend fun body() {
        try {
            val settled = settle(activity, pageGen, epoch, ctx)
            // A link kept meanwhile is shown instead of the start page: loading both would let the
            // start page's own page start retire the link's navigation.
            val target = activity.pendingUrl?.also { activity.pendingUrl = null } ?: startUrl
            continueTo(activity, savedState, pageGen, epoch, settled, target)
        } finally {
            // Intents are enabled only when the gate's flag is true. Otherwise initialized and
            // readyForIntent keep their values, and any kept link stays pending.
            if ((activity.pageGate.second as AtomicBoolean).get()) {
                activity.initialized = true
                activity.readyForIntent = true
                val pending = activity.pendingUrl
                // The kept link is cleared before navigating, so it opens once. It is one that
                // arrived after the target was picked, or one never taken because settling failed.
                activity.pendingUrl = null
                if (pending != null) activity.navigateTo(pending)
            }
        }
    }
}
