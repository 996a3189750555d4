/*
 * A suspending block that returns silently when a newer page generation has started, and otherwise
 * runs settle and continueTo for the same generation.
 */
package browser

import app.sync.DeviceAuth
import app.sync.FlowBlock
import app.sync.continueTo
import app.sync.settle
import com.valtenex.app.MainActivity
import kotlin.coroutines.Continuation

/**
 * A same-origin navigation before the page settled (MainActivity.navigateTo): while it is still
 * the newest, settles the device account as the start does (a stored device signs in), then
 * loads [url].
 */
class CheckedNavigation(
    private val activity: MainActivity,
    private val pageGen: Long,
    private val url: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : FlowBlock() {
    override suspend fun body() {
        if (!activity.pageGate.isCurrent(pageGen)) return
        // Read once and given to both settle and continueTo, so they share one epoch.
        val epoch = DeviceAuth.sessionEpoch
        continueTo(activity, null, pageGen, epoch, settle(activity, pageGen, epoch, activity.applicationContext), url)
    }
}
