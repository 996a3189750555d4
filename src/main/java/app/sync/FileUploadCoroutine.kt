package app.sync

import android.content.Context
import com.valtenex.app.UploadWorker
import java.io.File
import java.net.URLEncoder

/**
 * Uploads [body] as [fileName] for [browser] through [SessionHelper.uploadClient].
 */
internal suspend fun UploadWorker.uploadFile(
    browser: String,
    handler: UploadResponseHandler,
    fileSize: Long,
    context: Context,
    deviceId: String,
    index: Int,
    fileName: String,
    cookie: String?,
    file: File,
    body: FileRequestBody,
): UploadCallOutcome {
    val deviceCheck = DeviceCheckCall(1, context, deviceId)
    // Uploads carry the same Origin header as the JSON requests.
    val request = SessionHelper.newRequestBuilder(
        "/upload?user=${URLEncoder.encode(browser, "UTF-8")}&name=${URLEncoder.encode(fileName, "UTF-8")}",
        cookie,
    )
        .apply { header("Origin", AppUrls.baseUrl) }
        .method("POST", body)
        .build()
    // The request goes through uploadClient rather than the JSON client. The user and name values
    // were URL-encoded because the path is appended verbatim.
    val call = SessionHelper.uploadClient.newCall(request)
    // The guard checks the caller's coroutine context.
    val guard = UploadCallGuard(fileSize, deviceCheck, kotlin.coroutines.coroutineContext)
    return DeviceAuth.runTrackedCall(call, body, index, handler, guard)
}

/**
 * The per-file upload step of [UploadSession]: sends file [index] of [progress] for [user] as the
 * device [device], within the session epoch [epoch].
 */
class FileUploadCoroutine(
    private val worker: UploadWorker,
    private val user: String,
    private val progress: UploadProgressStore,
    private val epoch: Long,
    private val context: Context,
    private val device: String,
) {
    suspend operator fun invoke(index: Int, name: String, cookie: String, file: File, body: FileRequestBody): UploadCallOutcome =
        worker.uploadFile(user, UploadResponseHandler(progress, epoch), file.length(), context, device, index, name, cookie, file, body)
}
