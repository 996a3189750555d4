/** Stand-in for AndroidX WorkManager's CoroutineWorker: a worker whose work is a suspend function. */
package androidx.work

import android.content.Context

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result

    open suspend fun getForegroundInfo(): ForegroundInfo =
        throw IllegalStateException("Not implemented")

    /** Runs this work as a foreground service showing [foregroundInfo]; throws when the work is not running. */
    suspend fun setForeground(foregroundInfo: ForegroundInfo) {
        r0.r_2.r(applicationContext).setForeground(id, foregroundInfo)
    }
}
