/*
 * Stages the shared items into a share folder under noBackupFilesDir, enqueues their upload, and
 * then finishes the activity. DeviceAuth.withStagedFile passes the staged directory and the
 * staging object to a block, which enqueues through UploadEnqueueCoroutine using the staging
 * object's id as the work id.
 */
package app.sync

import android.net.Uri
import android.widget.Toast
import com.valtenex.app.R
import com.valtenex.app.ShareActivity
import java.io.File
import work.update.ForegroundOrShareTask
import kotlin.coroutines.coroutineContext

/**
 * Runs submission coroutines for [ShareActivity]
 **/
class ShareSubmitCoroutine(
    private val activity: ShareActivity,
    private val items: List<Uri>,
    private val browser: String,
    private val deviceId: String,
) {
    suspend operator fun invoke() {
        val baseDir = File(activity.noBackupFilesDir, "share")
        val helper = StagingDirectory(baseDir)
        // The current coroutine context is passed in, tying the staging work to this coroutine.
        val staging = ForegroundOrShareTask(activity, helper, items, coroutineContext, 1)
        val enqueueCheck =
            UploadEnqueueCoroutine(browser, deviceId, activity)
        // The enqueue result is written to s.committed and also becomes the value checked below.
        val result = DeviceAuth.withStagedFile(helper, staging) { dir, s -> enqueueCheck(dir, s.id).also { s.committed = it } }

        // The toast appears only on a false result, and the activity finishes either way.
        if (!result) {
            Toast.makeText(activity, R.string.phone_not_paired, Toast.LENGTH_LONG).show()
        }
        activity.finish()
    }
}
