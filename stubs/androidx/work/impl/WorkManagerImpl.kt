/**
 * Stand-in for AndroidX WorkManager's implementation (Java calls `getInstance(ctx)` and
 * `getWorkInfoById(id)`). Keeps the requests of this process in memory and runs each
 * CoroutineWorker, built by reflection, in a coroutine: a retry runs it again after an
 * exponential backoff with the attempt count raised; work that needs a network waits for one.
 */
package androidx.work.impl

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import androidx.work.impl.foreground.SystemForegroundService
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WorkManagerImpl private constructor(private val context: Context) : WorkManager() {

    private class Work(val request: WorkRequest) {
        var state = ENQUEUED
        var attempt = 0
        var job: Job? = null
        var foregroundId: Int? = null
    }

    /**
     * Work lives only in this map, so it is lost with the process; WorkManager keeps work in a
     * database across restarts.
     */
    private val works = ConcurrentHashMap<UUID, Work>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun enqueue(request: WorkRequest): Operation {
        val work = Work(request)
        if (works.putIfAbsent(request.id, work) != null) {
            return Operation(IllegalStateException("work ${request.id} is already enqueued"))
        }
        synchronized(work) { start(work, 0) }
        return Operation(null)
    }

    override fun cancelWorkById(id: UUID): Operation {
        val work = works[id] ?: return Operation(null)
        val job = synchronized(work) {
            if (work.state == SUCCEEDED || work.state == FAILED || work.state == CANCELLED) return Operation(null)
            // The state reads CANCELLED before the worker sees its cancellation.
            work.state = CANCELLED
            work.job
        }
        job?.cancel()
        return Operation(null)
    }

    /** A done future of the work's info, or of null for an unknown id. */
    fun getWorkInfoById(id: UUID): WorkInfoFuture {
        val info = works[id]?.let { synchronized(it) { WorkInfo(it.state) } }
        return WorkInfoFuture(CompletableFuture.completedFuture(info))
    }

    private fun start(work: Work, delayMillis: Long) {
        work.job = scope.launch {
            delay(delayMillis)
            while (work.request.constraints.requiredNetworkType != NetworkType.NOT_REQUIRED && !connected()) delay(1000)
            run(work)
        }
    }

    @Suppress("DEPRECATION")
    private fun connected(): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    private suspend fun run(work: Work) {
        val attempt = synchronized(work) {
            if (work.state != ENQUEUED) return
            work.state = RUNNING
            work.attempt
        }
        val result = try {
            val params = WorkerParameters(work.request.id, work.request.inputData, attempt)
            // Only a CoroutineWorker with a (Context, WorkerParameters) constructor runs here,
            // while WorkManager's factory takes any ListenableWorker; any other class throws, and
            // the catch below turns that into failure.
            val worker = work.request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, params) as CoroutineWorker
            worker.doWork()
        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) null else ListenableWorker.Result.failure()
        } finally {
            stopForeground(work)
        }
        synchronized(work) {
            if (work.state != RUNNING) return
            when (result) {
                ListenableWorker.Result.success() -> work.state = SUCCEEDED
                ListenableWorker.Result.retry() -> {
                    work.state = ENQUEUED
                    work.attempt = attempt + 1
                    start(work, (backoffMillis shl minOf(attempt, 20)).coerceAtMost(MAX_BACKOFF_MILLIS))
                }
                else -> work.state = FAILED
            }
        }
    }

    internal fun setForeground(id: UUID, info: ForegroundInfo) {
        val work = works[id] ?: throw IllegalStateException("work $id is unknown")
        synchronized(work) {
            check(work.state == RUNNING) { "work $id is not running" }
            work.foregroundId = info.notificationId
        }
        try {
            context.getSystemService(NotificationManager::class.java)?.notify(info.notificationId, info.notification)
        } catch (_: SecurityException) {
        }
        context.startForegroundService(
            Intent(context, SystemForegroundService::class.java)
                .putExtra(SystemForegroundService.KEY_NOTIFICATION_ID, info.notificationId)
                .putExtra(SystemForegroundService.KEY_FOREGROUND_SERVICE_TYPE, info.foregroundServiceType)
                .putExtra(SystemForegroundService.KEY_NOTIFICATION, info.notification),
        )
    }

    private fun stopForeground(work: Work) {
        val id = synchronized(work) { work.foregroundId.also { work.foregroundId = null } } ?: return
        context.getSystemService(NotificationManager::class.java)?.cancel(id)
        if (works.values.none { synchronized(it) { it.foregroundId != null } }) {
            context.stopService(Intent(context, SystemForegroundService::class.java))
        }
    }

    companion object {
        private const val ENQUEUED = 1
        private const val RUNNING = 2
        private const val SUCCEEDED = 3
        private const val FAILED = 4
        private const val CANCELLED = 6
        private const val MAX_BACKOFF_MILLIS = 5 * 60 * 60 * 1000L

        /** First retry delay, doubled on each further attempt (WorkManager's default is 30 s). */
        @JvmField
        @Volatile
        var backoffMillis = 30_000L

        @Volatile
        private var instance: WorkManagerImpl? = null

        /** One manager per application context. */
        @JvmStatic
        fun getInstance(context: Context): WorkManagerImpl {
            val app = context.applicationContext ?: context
            synchronized(this) {
                // A different application context gets a new manager and drops the old one's work,
                // unlike WorkManager, which keeps one instance for the process.
                return instance?.takeIf { it.context === app } ?: WorkManagerImpl(app).also { instance = it }
            }
        }
    }
}
