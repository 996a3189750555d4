/** Stand-in for AndroidX WorkManager's CoroutineWorker: a worker whose work is a suspend function. */
package androidx.work

import android.content.Context
import androidx.work.impl.WorkManagerImpl

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result

    open suspend fun getForegroundInfo(): ForegroundInfo =
        throw IllegalStateException("Not implemented")

    /** Runs this work as a foreground service showing [foregroundInfo]; throws when the work is not running. */
    suspend fun setForeground(foregroundInfo: ForegroundInfo) {
        WorkManagerImpl.getInstance(applicationContext).setForeground(id, foregroundInfo)
    }
}
