/*
 * Turns a staged directory into a one-time UploadWorker request and enqueues it with WorkManager.
 * The directory's absolute path, the user id and the device id travel as input data under dir,
 * user and device. The caller's UUID becomes the request id, so the work can be matched to the
 * staging object that produced it.
 */
package app.sync

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.await
import androidx.work.workDataOf
import com.valtenex.app.ShareActivity
import com.valtenex.app.UploadWorker
import java.io.File
import java.util.UUID

/**
 * Enqueues the upload of a staged directory for [ShareActivity] as an
 * expedited [UploadWorker] request.
 **/
class UploadEnqueueCoroutine(
    private val userId: String,
    private val deviceId: String,
    private val activity: ShareActivity,
) {
    /**
     * Returns true once the enqueue completes. A failed enqueue shows up as an exception from
     * await, not as false.
     */
    suspend operator fun invoke(outputDir: File, workId: UUID): Boolean {
        val inputData = workDataOf(
            "dir" to outputDir.absolutePath,
            "user" to userId,
            "device" to deviceId,
        )

        // The request waits for a connected network. RUN_AS_NON_EXPEDITED_WORK_REQUEST lets it run
        // as ordinary work when the expedited quota is used up, instead of being rejected.
        val workRequest = OneTimeWorkRequestBuilder<UploadWorker>()
            .setId(workId)
            .setInputData(inputData)
            .setConstraints(
                Constraints(
                    requiredNetworkType = NetworkType.CONNECTED,
                ),
            )
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()

        // The application context keeps the WorkManager lookup from depending on the activity's
        // lifetime.
        WorkManager.getInstance(activity.applicationContext)
            .enqueue(workRequest)
            .await()
        return true
    }
}
