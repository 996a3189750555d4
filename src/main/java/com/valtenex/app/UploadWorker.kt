/*
 * Runs an upload as WorkManager coroutine work shown as a foreground service, and can post a
 * second notification afterwards. doWork runs UploadWork on the IO dispatcher. If the work is
 * cancelled, it runs UploadCleanupTask in a context that cannot itself be cancelled, then
 * rethrows. Both notifications go to the "uploads" channel and share an id base derived from the
 * work request id. getSharedDirectory accepts the "dir" input only when it names a UUID directory
 * directly inside one of two "share" folders.
 */
package com.valtenex.app

import app.sync.UploadCleanupTask
import app.sync.UploadWork
import app.sync.WorkFinishedCheck

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CancellationException

class UploadWorker (ctx: Context, params: WorkerParameters) : CoroutineWorker (ctx, params) {
    companion object {
        @JvmStatic
        fun showNotificationFor(uploadWorker: UploadWorker, message: String) {
            // The condition always passes, so only the permission check inside showNotification
            // can stop the post.
            uploadWorker.showNotification(message) { true }
        }
    }

    /**
     * Masking keeps 0..65535, so ids fall in 40000..105535. For example, a hash of 0x12345678
     * masks to 0x5678 (22136), giving 62136. The same value is the PendingIntent request code.
     */
    val notificationId = (id.hashCode() and 0xFFFF) + 40000

    fun showNotification(
        message: String,
        shouldShow: () -> Boolean,
    ): Boolean {
        val showNotificationIntent = Intent(applicationContext, MainActivity::class.java)
        showNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent per worker.
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        val pendingIntent =
            PendingIntent.getActivity(
                applicationContext,
                notificationId,
                showNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        val notification =
            NotificationCompat.Builder(applicationContext, "uploads")
                .setSmallIcon(R.drawable.ic_stat_upload)
                .setContentTitle(applicationContext.getString(R.string.uploading))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build()

        // The notification is built before this check. A false result means shouldShow refused,
        // and nothing was posted.
        if (!shouldShow()) {
            return false
        }

        // The result notification uses the id next to the foreground one
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val n = NotificationManagerCompat.from(applicationContext)
                n.notify(notificationId + 1, notification)
            } catch (_: SecurityException) {
            }
        }
        // True is returned even when the permission is missing or notify threw, so it does not
        // confirm the notification appeared.
        return true
    }

    override suspend fun doWork(): Result {
        try {
            return withContext(Dispatchers.IO) {
                UploadWork(this@UploadWorker)()
            }
        } catch (e: CancellationException) {
            // NonCancellable lets the cleanup's suspending calls finish inside an already
            // cancelled coroutine. Rethrowing afterwards keeps the cancellation visible to
            // WorkManager.
            withContext(NonCancellable + Dispatchers.IO) {
                (UploadCleanupTask(this@UploadWorker, null) as suspend CoroutineScope.() -> Unit)(this)
            }
            throw e
        }
    }

    fun createForegroundInfo(message: String): ForegroundInfo {
        val notification = NotificationCompat.Builder(applicationContext, "uploads")
            .setSmallIcon(R.drawable.ic_stat_upload)
            .setContentTitle(applicationContext.getString(R.string.uploading))
            .setContentText(message)
            .setOngoing(true)
            .setProgress(0, 0, true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()

        // Only API 29 and later accept a foreground service type, so older versions use the
        // two-argument constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            return ForegroundInfo(
                notificationId,
                notification,
                type,
            )
        } else {
            return ForegroundInfo(notificationId, notification)
        }
    }

    /**
     * True when the work request [id] is finished or unknown (an unparsable id included), false
     * when it still runs or the lookup fails.
     */
    fun workRequestFinished(id: String): Boolean =
        WorkFinishedCheck(1, this, UploadWorker::class.java, "workRequestFinished", "workRequestFinished(Ljava/lang/String;)Z", 0, 0)
            .invoke(id) as Boolean

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // WorkManager calls this when it needs foreground details, and it reuses
        // createForegroundInfo with the generic progress text.
        return createForegroundInfo(applicationContext.getString(R.string.uploading_progress))
    }

    fun getSharedDirectory(): File? {
        val dirString = this.inputData.getString("dir") ?: return null
        val dir = File(dirString)
        val expectedSharePath = File(applicationContext.noBackupFilesDir, "share")
        val expectedCachePath = File(applicationContext.cacheDir, "share")
        try {
            // The round trip rejects names that fromString accepts but does not print back the
            // same way. For example, an uppercase UUID becomes lowercase, so the names differ and
            // the method returns null.
            val dirName = UUID.fromString(dir.name).toString()
            if (dirName != dir.name) {
                return null
            }
        } catch (_: Exception) {
            return null
        }
        // The symlink check applies only to the last path element. Links in parent folders are
        // resolved by canonicalFile below.
        if (Files.isSymbolicLink(dir.toPath())) {
            return null
        }
        if (dir.isDirectory) {
            try {
                // The canonical parent must equal a "share" folder exactly, so deeper nesting or
                // ".." tricks fail. Any exception while resolving paths falls through to null.
                val rootPath = dir.canonicalFile.parentFile
                if (rootPath == expectedSharePath.canonicalFile ||
                    rootPath == expectedCachePath.canonicalFile
                ) {
                    return dir
                }
            } catch (_: Exception) {
            }
        }
        return null
    }
}
