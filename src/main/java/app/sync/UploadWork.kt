/*
 * Runs one upload job for a WorkManager worker and maps every outcome to a WorkManager result. A
 * done marker in the share directory, or a completion file in the upload directory, means an
 * earlier run finished, so only writing the marker and cleaning up remain. Otherwise it prunes old
 * markers of finished work, reads the upload progress and runs an UploadSession. Outcome 0 goes on
 * to UploadRunner, which finishes under NonCancellable on Dispatchers.IO with the same epoch and
 * progress.
 */
package app.sync

import android.content.Context
import androidx.work.ListenableWorker
import com.valtenex.app.R
import com.valtenex.app.UploadWorker
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class UploadWork(
    private val worker: UploadWorker,
) {

    suspend operator fun invoke(): ListenableWorker.Result {
        val context = worker.applicationContext
        val workId = worker.id.toString()
        // Done markers live under noBackupFilesDir, which Android leaves out of backups, so a
        // restored device starts without them.
        val shareDir = File(worker.applicationContext.noBackupFilesDir, "share-terminal")
        val doneMarkers = DoneMarkers(5, shareDir)
        // May be null; the finished-work check and cleanup then skip it, and the normal path fails
        // on it after marker pruning.
        val uploadDir = worker.getSharedDirectory()
        // WorkManager counts from 0, so with the attempt < 2 checks below a failing step runs at
        // most three times: runs 0 and 1 retry, run 2 gives up.
        val attempt = worker.runAttemptCount
        // The marker path is built from workId only after DoneMarkers.isValidId accepts it.
        val alreadyDone = DoneMarkers.isValidId(workId) && File(shareDir, workId + ".done").isFile
        // A completion file left in the upload directory also counts as finished, even when the
        // done marker is missing.
        val alreadyNotified = uploadDir != null && File(uploadDir, ".completion-notified").isFile

        // An earlier run already finished this work: only the bookkeeping is left.
        if (alreadyDone || alreadyNotified) {
            // Only the completion file was found, so the done marker is written to match it.
            if (!alreadyDone) {
                try {
                    doneMarkers.markDone(workId)
                } catch (e: IOException) {
                    // The work itself already finished, so failing to write the marker is retried
                    // only while runAttemptCount is below 2, then reported as success.
                    return if (attempt < 2) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
                }
            }
            // Cleanup runs whichever of the two signs was found; any exception, not only
            // IOException, counts as not cleaned.
            val cleaned = if (uploadDir != null) {
                try {
                    clearUploadDirectory(uploadDir, ConstantAnswer(10))
                } catch (e: Exception) {
                    false
                }
            } else {
                true
            }
            // Cleanup failure also counts toward this limit: from the third attempt on, success is
            // returned even if files remain.
            return if (!cleaned && attempt < 2) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
        }

        // Delete up to 32 done markers older than seven days whose work request has finished.
        val workRequestFinished = worker::workRequestFinished
        val now = System.currentTimeMillis()
        // listFiles gives null when the target is not a readable directory, and pruning is then
        // skipped.
        val markers = doneMarkers.target.listFiles()
        if (markers != null) {
            var deleted = 0
            for (marker in markers) {
                // The cap bounds the work of one run; remaining markers wait for later runs.
                if (deleted >= 32) {
                    break
                }
                val name = marker.name
                // Both final and ".tmp" markers qualify, but the current work's own markers are
                // never touched; 604800000 ms is 7 × 24 × 3600 × 1000.
                if ((name.endsWith(".done") || name.endsWith(".done.tmp")) &&
                    name != workId + ".done" &&
                    name != workId + ".done.tmp" &&
                    marker.isFile &&
                    now - marker.lastModified() >= 604800000L
                ) {
                    val finished = try {
                        // For example, "abc.done.tmp" becomes "abc". If the lookup throws, the
                        // marker is kept.
                        workRequestFinished(name.removeSuffix(".tmp").removeSuffix(".done"))
                    } catch (e: Exception) {
                        false
                    }
                    // A failed delete is not counted, so it does not use up the cap of 32.
                    if (finished && marker.delete()) {
                        deleted++
                    }
                }
            }
        }

        // A missing upload directory, "user" or "device" fails at once without retry.
        if (uploadDir == null) return ListenableWorker.Result.failure()
        val user = worker.inputData.getString("user") ?: return ListenableWorker.Result.failure()
        val device = worker.inputData.getString("device") ?: return ListenableWorker.Result.failure()

        val progress = try {
            // A failure to read the progress is final: the user sees the failure notification and
            // the work is not retried.
            readUploadProgress(uploadDir)
        } catch (e: Exception) {
            UploadWorker.showNotificationFor(worker, context.getString(R.string.upload_failed))
            return ListenableWorker.Result.failure()
        }

        try {
            worker.setForeground(worker.createForegroundInfo(context.getString(R.string.upload_running)))
        } catch (e: Exception) {
            // The upload goes on without the foreground notification.
        }

        // Read once, so the session and UploadRunner work under the same epoch even if DeviceAuth
        // changes it meanwhile.
        val epoch = DeviceAuth.sessionEpoch
        val session = UploadSession(
            progress,
            epoch,
            device,
            DeviceCheckCall(0, context, device),
            SessionCheckCoroutine(context, device),
            FileUploadCoroutine(worker, user, progress, epoch, context, device),
            uploadDir,
        )
        // Exceptions become outcomes, IOException as OFFLINE and any other non-cancellation
        // exception as REJECTED, and then go through the same ordinal switch as a returned
        // outcome.
        val outcome = try {
            session.uploadFiles()
        } catch (e: CancellationException) {
            // Rethrown before the broad catches so cancellation is never turned into an outcome.
            throw e
        } catch (e: IOException) {
            UploadResult.OFFLINE
        } catch (e: Exception) {
            UploadResult.REJECTED
        }

        // Throws if the worker was cancelled during the session, before any outcome is acted on.
        coroutineContext.ensureActive()
        // Ordinal 0 is the only outcome that falls through to the finishing step; every other
        // handled ordinal returns here.
        when (outcome.ordinal) {
            0 -> {}
            1 -> {
                // Only the first two attempts are retried.
                if (worker.runAttemptCount < 2) {
                    return ListenableWorker.Result.retry()
                }
                UploadWorker.showNotificationFor(worker, context.getString(R.string.upload_failed))
                return ListenableWorker.Result.failure()
            }
            2 -> {
                // The upload directory is discarded, so no later run can resend it.
                uploadDir.deleteRecursively()
                worker.showNotification(worker.applicationContext.getString(R.string.upload_dropped), ConstantAnswer(0))
                return ListenableWorker.Result.failure()
            }
            // These outcomes fail at once, with no retry, and leave the upload directory in place.
            3, 4, 5 -> {
                UploadWorker.showNotificationFor(worker, context.getString(R.string.upload_failed))
                return ListenableWorker.Result.failure()
            }
            else -> throw NoWhenBranchMatchedException()
        }

        // Finishing the upload must not be interrupted by cancellation.
        val callerContext = coroutineContext
        // The caller's context is captured beforehand because, inside this block, coroutineContext
        // carries NonCancellable.
        val result = withContext(
            NonCancellable + Dispatchers.IO,
            UploadRunner(uploadDir, epoch, worker, context, device, callerContext, doneMarkers, workId, progress, null) as suspend CoroutineScope.() -> WorkResult,
        )
        // WorkResult ordinals 0 to 2 map directly; 3 drops the upload like session outcome 2, and
        // 4 depends on whether the caller was cancelled.
        return when (result.ordinal) {
            0 -> ListenableWorker.Result.success()
            1 -> ListenableWorker.Result.retry()
            2 -> ListenableWorker.Result.failure()
            3 -> {
                uploadDir.deleteRecursively()
                worker.showNotification(worker.applicationContext.getString(R.string.upload_dropped), ConstantAnswer(0))
                ListenableWorker.Result.failure()
            }
            4 -> {
                // Throws CancellationException if the caller was cancelled; otherwise the work is
                // retried.
                callerContext.ensureActive()
                ListenableWorker.Result.retry()
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    companion object {
        @JvmStatic
        fun checkStoredDevice(ctx: Context, deviceId: String?): StoredDeviceMatch {
            val store = SecureCredentialStore(ctx)
            // Only a Present state with an equal device id is SAME; MISSING is UNKNOWN, while
            // EMPTY and UNKNOWN count as CHANGED.
            return when (val state = store.loadCredentials()) {
                is Present -> if (state.credentials.deviceId == deviceId) StoredDeviceMatch.OK else StoredDeviceMatch.ILLEGAL
                // MISSING is the only state that gives OFFLINE; EMPTY and UNKNOWN give ILLEGAL,
                // like a different id.
                Absent.MISSING -> StoredDeviceMatch.OFFLINE
                Absent.EMPTY, Absent.UNKNOWN -> StoredDeviceMatch.ILLEGAL
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
