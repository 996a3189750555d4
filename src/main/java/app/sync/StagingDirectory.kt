/*
 * Gives each share a random id and two sibling directories named from it. committed is volatile,
 * so a commit made on one thread is seen by a thread deciding whether to call discard.
 */
package app.sync

import java.io.File
import java.util.UUID

/**
 * One share's directories under [baseDir]: the files are written into [stagingDir] and moved as a
 * whole to [finalDir] (named by [id], the upload work's id). Unless [committed], [discard] removes both.
 */
class StagingDirectory(baseDir: File) {
    @JvmField val id: UUID = UUID.randomUUID()
    @JvmField val finalDir = File(baseDir, id.toString())
    // Beside finalDir on the same file system, so the move can be atomic.
    @JvmField val stagingDir = File(baseDir, "$id.staging")
    @Volatile var committed = false

    fun discard() {
        stagingDir.deleteRecursively()
        finalDir.deleteRecursively()
    }
}
