/*
 * Suspends in collect for as long as the window layout flow runs, passing each layout to one
 * FoldingFeatureCollector; body returns only when the flow ends or the coroutine is cancelled.
 */
package browser

import app.sync.FlowBlock
import app.sync.FoldingFeatureCollector
import com.valtenex.app.MainActivity
import kotlin.coroutines.Continuation
import windowinfo.WindowInfoTracker

/** Follows the window layout for the activity's life; FoldingFeatureCollector hands fold changes to `window` events. */
class WindowLayoutWatcher(
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : FlowBlock() {
    override suspend fun body() {
        WindowInfoTracker.windowLayoutInfo(activity).collect(FoldingFeatureCollector(activity))
    }
}
