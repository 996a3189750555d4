package app.sync

import android.content.Context
import com.valtenex.app.UploadWorker
import java.io.File

/**
 * Uploads [body] as [fileName] for [browser] through [SessionHelper.uploadClient].
 */
internal suspend fun UploadWorker.uploadFile(
    browser: String,
    job: UploadJob,
    fileSize: Long,
    context: Context,
    label: String,
    attempt: Int,
    fileName: String,
    cookie: String?,
    file: File,
    body: UploadRequestBody,
): Result<String> {
    val notifier = ProgressNotifier(1, context, label)
    // Uploads carry the same Origin header as the JSON requests.
    val request = SessionHelper.newRequestBuilder(
        "/upload?user=${UrlEncoding.encode(browser)}&name=${UrlEncoding.encode(fileName)}",
        cookie,
    )
        .apply { header("Origin", AppUrls.BASE_URL) }
        .method("POST", body)
        .build()
    // The request goes through uploadClient rather than the JSON client. The user and name values
    // were URL-encoded because the path is appended verbatim.
    val call = SessionHelper.uploadClient.newCall(request)
    // Progress reporting runs in the caller's coroutine context.
    val listener = ProgressReporter(fileSize, notifier, kotlin.coroutines.coroutineContext)
    return DeviceAuth.upload.fetch(call, body, attempt, job, listener)
}
