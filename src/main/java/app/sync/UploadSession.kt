/*
 * Drives one upload run over a directory's numbered files and maps what happens to an
 * UploadResult. It first promotes files that have receipts, checks the stored device, refuses to
 * go on while any outcome is unresolved, and validates every pending file on disk. It then gets a
 * session cookie and sends files in index order. Each file is marked SENDING before its call and
 * then stored as UNKNOWN, PENDING or CONFIRMED, with at most one cookie refresh per run. Epoch and
 * device are rechecked around each send and at the end, so a replaced session ends the run as
 * REVOKED.
 */
package app.sync

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Segment upload loop. Owns segment ordering, cleanup, and result mapping.
 */
class UploadSession(
    val progress: UploadProgressStore,
    val epoch: Long,
    device: String,
    val deviceCheck: DeviceCheckCall,
    val login: SessionCheckCoroutine,
    val uploader: FileUploadCoroutine,
    val dir: File,
) {
    val noOp = DefaultValueSupplier<Any?>(9)

    /**
     * Returns null when the epoch still matches and the device is OK; any other value is the
     * result the caller should return.
     */
    fun deviceStatus(): UploadResult? {
        // A session other than the current epoch is reported as revoked before the device is
        // checked.
        if (epoch != DeviceAuth.sessionEpoch) return UploadResult.REVOKED
        val status = when (deviceCheck() as StoredDeviceMatch) {
            StoredDeviceMatch.OK -> null
            StoredDeviceMatch.ILLEGAL -> UploadResult.REVOKED
            StoredDeviceMatch.OFFLINE -> UploadResult.OFFLINE
        }
        // The session may have been replaced while the device was checked.
        return if (epoch == DeviceAuth.sessionEpoch) status else UploadResult.REVOKED
    }

    suspend fun uploadFiles(): UploadResult {
        // A run cancelled before it starts throws here, with no state touched.
        coroutineContext.ensureActive()
        if (epoch != DeviceAuth.sessionEpoch) return UploadResult.REVOKED
        // Holding the progress lock, this promotes any segment whose confirmed file exists on
        // disk. The list is saved first and only then copied into memory, so memory never shows a
        // state that was not persisted.
        synchronized(progress) {
            val current = progress.states.toMutableList()
            var changed = false
            for (index in current.indices) {
                // Example: states [PENDING, SENDING] with .sent-1 present become [PENDING,
                // CONFIRMED]; a receipt wins even over SENDING.
                if (current[index] != UploadState.CONFIRMED && progress.confirmedFile(index).isFile) {
                    current[index] = UploadState.CONFIRMED
                    changed = true
                }
            }
            // Nothing is written when no receipt was new.
            if (changed) {
                progress.saveProgress(current)
                for (i in current.indices) {
                    progress.states[i] = current[i]
                }
            }
        }
        // An unreadable credential store ends the run as OFFLINE before any file is validated or
        // sent.
        when (deviceCheck()) {
            StoredDeviceMatch.OK -> {}
            StoredDeviceMatch.ILLEGAL -> return UploadResult.REVOKED
            StoredDeviceMatch.OFFLINE -> return UploadResult.OFFLINE
        }

        // This is the live list, not a copy, so later reads see every setState change.
        val saved = progress.states
        // SENDING or UNKNOWN left by an earlier run means the server may already hold that
        // segment, so nothing is resent until that is resolved.
        if (saved.isNotEmpty() && saved.any { it == UploadState.UNKNOWN || it == UploadState.SENDING }) {
            return UploadResult.UNKNOWN
        }
        // Every PENDING segment file is checked before a session is fetched, so a missing or
        // symlinked file fails fast with MISSING. Each name must have an entry in the states list.
        for (index in progress.names.indices) {
            if (saved[index] == UploadState.PENDING) {
                val file = File(dir, index.toString())
                // A symlink is refused even when it points to a regular file, since isFile follows
                // links.
                if (!file.isFile || Files.isSymbolicLink(file.toPath())) return UploadResult.MISSING
            }
        }
        // A session cookie is fetched only when something is left to upload. Otherwise only the
        // local files are cleaned up.
        if (saved.any { it != UploadState.CONFIRMED }) {
            // Each login outcome maps to a result; a confirmed session whose Set-Cookie headers
            // yield no session cookie counts as OFFLINE.
            var cookie = when (val token = login()) {
                is SessionRejected -> return UploadResult.REVOKED
                is OfflineDevice -> return UploadResult.OFFLINE
                is SessionConfirmed -> SessionHelper.sessionCookieFromSetCookie(token.cookies)
                  ?: return UploadResult.OFFLINE
                SessionMismatch -> return UploadResult.REVOKED
            }

            // This is shared by all segments, so each call refreshes auth at most once. A second
            // 401 or 403 on any segment yields REVOKED.
            var authRetried = false
            // Files go strictly in index order, and the run returns at the first file that does
            // not end CONFIRMED.
            for (index in 0 until progress.names.size) {
                // Checked per file, so a cancel between files leaves every state as last saved.
                coroutineContext.ensureActive()
                val file = File(dir, index.toString())
                when (progress.states[index]) {
                    // A segment that is already confirmed only needs its leftover local file
                    // removed. If the file cannot be deleted, the result is OFFLINE.
                    UploadState.CONFIRMED -> {
                        if (!file.exists()) continue
                        // A link or directory in a confirmed file's slot is not removed and ends
                        // the run as OFFLINE.
                        if (!file.isFile || Files.isSymbolicLink(file.toPath()) || !file.delete()) return UploadResult.OFFLINE
                        continue
                    }

                    // Rechecked because the file may have gone since the first pass.
                    UploadState.PENDING -> if (!file.isFile || Files.isSymbolicLink(file.toPath())) {
                        return UploadResult.MISSING
                    }

                    UploadState.UNKNOWN, UploadState.SENDING -> return UploadResult.UNKNOWN
                }

                // The inner loop repeats a file only after a successful cookie refresh, so one
                // file is tried at most twice.
                var completed = false
                while (!completed) {
                    // SENDING is stored before anything goes out, so an interrupted run is seen as
                    // UNKNOWN next time. It returns to PENDING when the device check fails or is
                    // cancelled, because nothing was sent.
                    progress.setState(index, UploadState.SENDING)
                    // Null when device and epoch still hold; otherwise the file is already back to
                    // PENDING and the run returns this status.
                    val statusAfterMark = try {
                        coroutineContext.ensureActive()
                        val status = deviceStatus()
                        if (status != null) {
                            progress.setState(index, UploadState.PENDING)
                        } else {
                            coroutineContext.ensureActive()
                        }
                        status
                    } catch (e: CancellationException) {
                        // A save error is attached as suppressed, so the CancellationException,
                        // not the storage error, reaches the caller.
                        try {
                            progress.setState(index, UploadState.PENDING)
                        } catch (error: Exception) {
                            e.addSuppressed(error)
                        }
                        throw e
                    }
                    if (statusAfterMark != null) return statusAfterMark

                    // A new body for each attempt, so a retry after a refresh does not inherit the
                    // earlier body's flags.
                    val body = FileRequestBody(file)
                    // If the call is cancelled, uploadFile has already stored UNKNOWN or PENDING
                    // before rethrowing.
                    val result = uploadFile(index, progress.names[index], cookie, file, body)
                    var authDone = false
                    // Once the body may have left the device, the outcome is ambiguous and stored
                    // as UNKNOWN. When nothing left, it is stored as PENDING and can be retried. A
                    // complete 200 also stays UNKNOWN until the receipt is written below.
                    when (result) {
                        is Failure -> progress.updateState(
                            index,
                            if (result.bodyStarted || body.isSendable) UploadState.UNKNOWN
                            else UploadState.PENDING)

                        is Aborted -> progress.updateState(index, UploadState.PENDING)
                        is Completed -> when {
                            // Example: a 200 whose receipt was not recorded matches no branch here
                            // and stays SENDING until the receipt is written below.
                            result.code == 200 && !result.incomplete -> progress.updateState(
                                index,
                                UploadState.UNKNOWN)

                            // An auth refusal means the server did not take the file, so it may be
                            // resent.
                            result.code == 401 || result.code == 403 -> progress.updateState(
                                index,
                                UploadState.PENDING)

                            // Example: a 503 with stored false, or a 500 whose body never started
                            // and is not sendable, gives PENDING; any other 5xx gives UNKNOWN.
                            result.code in 500..599 -> progress.updateState(
                                index,
                                if (result.permanent || !result.retryable && !body.isSendable) {
                                    UploadState.PENDING
                                } else {
                                    UploadState.UNKNOWN
                                })
                        }
                    }
                    noOp()
                    // A cancel here throws with this attempt's outcome already saved.
                    coroutineContext.ensureActive()
                    // Codes other than 200, 401, 403 and 5xx changed no state above, so the file
                    // stays SENDING, which the next run reads as UNKNOWN.
                    when (result) {
                        is Failure -> {
                            // With a receipt already on disk, the run stops as OFFLINE, and the
                            // next run promotes the file instead of resending it.
                            if (progress.isConfirmed(index)) return UploadResult.OFFLINE
                            return if (progress.states[index] == UploadState.UNKNOWN) UploadResult.UNKNOWN
                            else UploadResult.OFFLINE
                        }

                        is Aborted -> {
                            if (progress.isConfirmed(index)) return UploadResult.OFFLINE
                            // An abort comes before sending, so the device decides: a changed
                            // device or epoch gives REVOKED, otherwise OFFLINE for a later retry.
                            return deviceStatus() ?: UploadResult.OFFLINE
                        }

                        is Completed -> when {
                            result.code == 200 -> {
                                // The receipt is written before the device recheck. A session
                                // replaced at this point returns without marking the segment
                                // CONFIRMED.
                                if (!progress.isConfirmed(index)) progress.writeReceipt(index)
                                deviceStatus()?.let { return it }
                                progress.setState(index, UploadState.CONFIRMED)
                                // The file is already CONFIRMED, so an undeletable file only ends
                                // the run as OFFLINE; the next run retries the delete in its
                                // CONFIRMED branch.
                                if (file.exists() && !file.delete()) return UploadResult.OFFLINE
                            }

                            result.code == 401 || result.code == 403 -> {
                                // authRetried spans the whole run, so a 401 on file 4 after a
                                // refresh for file 1 gives REVOKED without another login.
                                if (authRetried) return UploadResult.REVOKED
                                deviceStatus()?.let {
                                    progress.setState(index, UploadState.PENDING)
                                    return it
                                }
                                progress.setState(index, UploadState.PENDING)
                                // The same segment is retried with a fresh cookie.
                                when (val refreshed = login()) {
                                    is SessionRejected -> return UploadResult.REVOKED
                                    SessionMismatch -> return UploadResult.REVOKED
                                    is OfflineDevice -> return UploadResult.OFFLINE
                                    is SessionConfirmed -> cookie = SessionHelper.sessionCookieFromSetCookie(
                                        refreshed.cookies
                                    ) ?: return UploadResult.OFFLINE
                                }
                                authRetried = true
                                authDone = true
                            }

                            result.code in 500..599 -> {
                                // The state stored above decides the result: UNKNOWN means the
                                // file may be on the server, so the run reports UNKNOWN; PENDING
                                // gives OFFLINE so it can be retried.
                                val finalState = progress.states[index]
                                return if (finalState == UploadState.UNKNOWN) UploadResult.UNKNOWN
                                else UploadResult.OFFLINE
                            }

                            else -> return UploadResult.REJECTED
                        }
                    }
                    // completed stays false only after an auth refresh, so the loop retries the
                    // same index.
                    completed = !authDone || completed
                }
            }
            // Any file not CONFIRMED after the loop is reported as UNKNOWN rather than success.
            if (progress.states.any { it != UploadState.CONFIRMED }) return UploadResult.UNKNOWN
            coroutineContext.ensureActive()
            // A final check keeps a session replaced during the loop from being reported as
            // SUCCESS.
            return deviceStatus() ?: UploadResult.SUCCESS
        }

        // Reached only when every file was already CONFIRMED: there is no login or network call,
        // just removal of leftover segment files.
        for (index in 0 until progress.names.size) {
            val file = File(dir, index.toString())
            if (!file.exists()) continue
            // Anything that is not a plain file, or cannot be deleted, ends the run as OFFLINE so
            // cleanup is tried again.
            if (!file.isFile || Files.isSymbolicLink(file.toPath()) || !file.delete()) {
                return UploadResult.OFFLINE
            }
        }
        coroutineContext.ensureActive()
        return deviceStatus() ?: UploadResult.SUCCESS
    }

    /**
     * On cancellation, the state records whether the body may have been sent. A storage error is
     * suppressed so the cancellation still propagates.
     */
    suspend fun uploadFile(
        index: Int,
        name: String,
        sessionCookie: String,
        file: File,
        body: FileRequestBody,
    ): UploadCallOutcome {
        // Only CancellationException is caught; any other exception passes through with the state
        // still SENDING.
        return try {
            uploader(index, name, sessionCookie, file, body)
        } catch (e: CancellationException) {
            try {
                progress.updateState(
                    index,
                    if (body.isSendable) UploadState.UNKNOWN else UploadState.PENDING
                )
            } catch (error: Exception) {
                e.addSuppressed(error)
            }
            throw e
        }
    }
}
