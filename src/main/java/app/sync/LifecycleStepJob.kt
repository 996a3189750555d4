/*
 * Lifecycle step whose body does nothing for any kind except 2, which hands a CookieFlushJob to
 * onIo.
 */
package app.sync

import kotlin.coroutines.Continuation

/** Work for a lifecycle step, by [kind]; kind 2 (the activity pauses) writes the WebView cookies to disk. */
class LifecycleStepJob(
    private val kind: Int,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : FlowBlock() {
    override suspend fun body() {
        if (kind == 2) onIo<Unit>(CookieFlushJob(2, null))
    }
}
