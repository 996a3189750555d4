/*
 * Supplies what an upload run relies on around each network call. A guard aborts a call before it
 * is sent, a response handler records receipts under the state lock, and a status check is used
 * when work finishes. Persistence goes through one temp-file-and-rename helper, so receipts,
 * progress and done markers are either whole or absent. The enums fix the results passed between
 * these steps.
 */
package app.sync

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.isActive
import okhttp3.Call
import org.json.JSONObject

/** Result of one upload run; ordinals 0..2 are acted on one by one, 3..5 all fail the work. */
enum class UploadResult { SUCCESS, OFFLINE, REVOKED, UNKNOWN, MISSING, REJECTED }

/**
 * Whether the stored device is still the one the upload was made for. Its OK, ILLEGAL and
 * OFFLINE are the SAME, CHANGED and UNKNOWN of the comments.
 */
enum class StoredDeviceMatch {
    /** Same device id. */
    OK,

    /** Another device, or none: the upload must be dropped. */
    ILLEGAL,

    /** The credential store cannot be read now. */
    OFFLINE,
}

/** Result of the finishing step ([UploadRunner]), mapped to a work result in this order. */
enum class WorkResult { SUCCESS, RETRY, FAILURE, SIGNED_OUT, STOPPED }

/** Not recorded: the 200 came back but the file's receipt was not written with it. */
val Completed.incomplete: Boolean get() = !recorded

/** The server refused before keeping anything, so nothing can be on the server. */
val Completed.permanent: Boolean get() = prePersistRefusal

/** The body had started to go out when the answer came. */
val Completed.retryable: Boolean get() = bodyStarted

/** Constant answers: kind 0 always says true (show the notice), any other kind false (never stop). */
class ConstantAnswer(private val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean = kind == 0
}

/**
 * Done markers of finished upload work: `<work id>.done` in [target]. Only canonical lowercase
 * UUIDs are accepted as ids, so a marker name is always safe.
 */
class DoneMarkers(@Suppress("UNUSED_PARAMETER") kind: Int, @JvmField val target: File) {
    @Throws(IOException::class)
    fun markDone(id: String) {
        if (!isValidId(id)) throw IOException("invalid work id")
        // mkdirs returns false when the directory already exists, so the isDirectory check tells
        // that case apart from a failure.
        if (!target.mkdirs() && !target.isDirectory) throw IOException("cannot create $target")
        writeAtomically(File(target, "$id.done"), ByteArray(0))
    }

    companion object {
        @JvmStatic
        fun isValidId(id: String): Boolean =
            try {
                // Parsing and printing must give back the input exactly. For example, an uppercase
                // UUID or the short form 1-2-3-4-5 parses but prints differently, so it is
                // rejected.
                UUID.fromString(id).toString() == id
            } catch (_: IllegalArgumentException) {
                false
            }
    }
}

/** Writes [bytes] to `<name>.tmp`, syncs it and moves it atomically onto [target]. */
@Throws(IOException::class)
internal fun writeAtomically(target: File, bytes: ByteArray) {
    // The temp file sits beside the target, so the move stays within one directory; a leftover
    // .tmp is truncated and rewritten.
    val tmp = File(target.parentFile, target.name + ".tmp")
    try {
        FileOutputStream(tmp).use {
            it.write(bytes)
            // Syncing before the move means that, after a crash, the renamed file holds all the
            // bytes rather than a partial write.
            it.fd.sync()
        }
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: Exception) {
        // On any failure the temp file is removed, and a non-I/O exception is wrapped in
        // IOException.
        tmp.delete()
        throw e as? IOException ?: IOException(e)
    }
}

/**
 * Deletes [dir] with everything in it, asking [shouldStop] before each file; links are removed,
 * never followed. True when the directory is gone.
 */
fun clearUploadDirectory(dir: File, shouldStop: () -> Boolean): Boolean {
    fun delete(file: File): Boolean {
        // A stop request returns false at once and unwinds the whole recursion, leaving the rest
        // in place.
        if (shouldStop()) return false
        // The link check comes first because isDirectory follows links, so a link to a directory
        // is removed as a link and its target is left alone.
        if (!Files.isSymbolicLink(file.toPath()) && file.isDirectory) {
            for (child in file.listFiles().orEmpty()) if (!delete(child)) return false
        }
        // A failed delete is not reported here; the final existence check catches anything left
        // behind.
        file.delete()
        return true
    }
    // NOFOLLOW_LINKS makes a dangling link at dir still count as present.
    return delete(dir) && !Files.exists(dir.toPath(), LinkOption.NOFOLLOW_LINKS)
}

/**
 * Status of an upload about to finish, read under [DeviceAuth.stateLock]: CANCELLED when the
 * session epoch moved, the caller stopped or another device is stored; RETRY when the store cannot
 * be read now; READY otherwise.
 */
fun workerStatus(epoch: Long, deviceCheck: () -> Any?, isActive: () -> Any?): WorkerStatus {
    // isActive must return exactly true; null or any other value counts as stopped. A stopped or
    // replaced run returns before the store is read.
    if (epoch != DeviceAuth.sessionEpoch || isActive() != true) return WorkerStatus.CANCELLED
    return when (deviceCheck()) {
        StoredDeviceMatch.OK -> WorkerStatus.READY
        StoredDeviceMatch.OFFLINE -> WorkerStatus.RETRY
        else -> WorkerStatus.CANCELLED
    }
}

/**
 * Observer of one upload call of [fileSize] bytes: the call is aborted before it is sent when,
 * before it was made, the stored device was no longer the upload's ([check]) or the caller
 * ([context]) had stopped. A call under way is left to finish, as its outcome could be ambiguous.
 */
class UploadCallGuard(
    @JvmField val fileSize: Long,
    check: () -> Any?,
    context: CoroutineContext,
) : CallObserver {
    /**
     * Evaluated once, when the guard is built, so a device change or cancel after construction
     * does not abort the call.
     */
    private val allowed = context.isActive && check() == StoredDeviceMatch.OK

    override fun onStart(call: Call, abort: () -> Unit) {
        if (!allowed) abort()
    }
}

/**
 * Reads the server's answer to one file upload (the response handler of
 * [DeviceAuth.runTrackedCall]). A 200 records the file's receipt at once, unless the session
 * epoch of the run ([epoch]) has moved; a 5xx whose body says `{"stored": false}` is a refusal
 * made before anything was kept.
 */
class UploadResponseHandler(private val progress: UploadProgressStore, private val epoch: Long) : ResponseHandler {
    @Throws(IOException::class)
    override fun handle(code: Int, body: String?, cookies: List<String>, index: Int, target: FileRequestBody): UploadCallOutcome {
        if (code == 200) {
            // The epoch comparison and the receipt write both happen under DeviceAuth.stateLock,
            // so code holding that lock sees them as one step.
            val recorded = synchronized(DeviceAuth.stateLock) {
                if (epoch != DeviceAuth.sessionEpoch) return@synchronized false
                if (!progress.isConfirmed(index)) progress.writeReceipt(index)
                true
            }
            return Completed(code, if (recorded) 12 else 8, target.isSendable, false)
        }
        // Example: a 503 with body {"stored": false} is a refusal; {"stored": "false"}, an empty
        // or non-JSON body, or any non-5xx code is not.
        val refused = code in 500..599 &&
            try {
                JSONObject(body ?: "").opt("stored") == false
            } catch (_: Exception) {
                false
            }
        return Completed(code, 0, target.isSendable, refused)
    }
}
