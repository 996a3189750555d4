package browser

import app.sync.FlowBlock
import app.sync.ResultCollector
import com.valtenex.app.MainActivity
import kotlin.coroutines.Continuation
import windowinfo.WindowInfoTracker

/** Follows the window layout for the activity's life; ResultCollector hands fold changes to `window` events. */
class StartupRouterCoroutine(
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : FlowBlock() {
    override suspend fun body() {
        WindowInfoTracker.windowLayoutInfo(activity).collect(ResultCollector(activity))
    }
}
