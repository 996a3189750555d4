/*
 * Tracks one upload directory's per-file states as a JSON array of enum names, beside empty
 * receipt files whose presence means the server took that file. All writes go through
 * writeAtomically, so each file on disk is either the old or the new content. Changes are made on
 * a copy under the store's lock, saved, and only then copied into the live list.
 * readUploadProgress rebuilds the store from disk.
 */
package app.sync

import java.io.File
import java.io.IOException
import org.json.JSONArray

/** Where one staged file stands. Persisted by name. */
enum class UploadState {
    /** Not sent yet (or known not to have left the device). */
    PENDING,

    /** Being sent; left over from an interrupted run it means the outcome is unknown. */
    SENDING,

    /** The server may hold it: never resent. */
    UNKNOWN,

    /** The server has it (its receipt exists). */
    CONFIRMED,
}

/**
 * Progress of one upload directory: display names [names] (file i is `dir/i`), their [states] and
 * per-file receipts. Every change is persisted before it shows in [states]. Its own files start
 * with a dot.
 */
class UploadProgressStore(
    private val dir: File,
    val names: List<String>,
    val states: MutableList<UploadState>,
) {
    /**
     * The leading dot keeps receipts apart from the numbered segment files, e.g. file 3's receipt
     * is .sent-3 next to 3.
     */
    fun confirmedFile(index: Int): File = File(dir, ".sent-$index")

    /**
     * Only a regular file counts; a directory with that name is not a receipt.
     */
    fun isConfirmed(index: Int): Boolean = confirmedFile(index).isFile

    /** Durably creates the receipt of file [index]. */
    @Throws(IOException::class)
    fun writeReceipt(index: Int) = writeAtomically(confirmedFile(index), ByteArray(0))

    /** Replaces the persisted states with [list]. */
    @Throws(IOException::class)
    fun saveProgress(list: List<UploadState>) =
        writeAtomically(File(dir, PROGRESS_FILE), JSONArray(list.map { it.name }).toString().toByteArray())

    /** Persists state [state] for file [index], then shows it in [states]. */
    @Throws(IOException::class)
    fun setState(index: Int, state: UploadState) = synchronized(this) {
        // Works on a copy, so if saving throws, states is left unchanged.
        val next = states.toMutableList()
        next[index] = state
        saveProgress(next)
        states[index] = state
    }

    @Throws(IOException::class)
    fun updateState(index: Int, state: UploadState) = setState(index, state)

    companion object {
        const val PROGRESS_FILE = ".progress.json"
    }
}

/**
 * Reads the progress of upload directory [dir]: `names.json` (1 to 50 names) and the persisted
 * states, all PENDING when none were saved yet. Throws on anything malformed.
 */
@Throws(IOException::class)
fun readUploadProgress(dir: File): UploadProgressStore {
    val json = JSONArray(File(dir, "names.json").readText())
    if (json.length() !in 1..50) throw IOException("names.json holds ${json.length()} names")
    // Each entry must be a JSON string; a number at position 2 throws "name 2 is not a string".
    val names = List(json.length()) { json.get(it) as? String ?: throw IOException("name $it is not a string") }
    val saved = File(dir, UploadProgressStore.PROGRESS_FILE)
    val states = if (saved.isFile) {
        val list = JSONArray(saved.readText())
        // A saved list of a different length throws rather than being padded or cut.
        if (list.length() != names.size) throw IOException("progress does not match names.json")
        // An unknown state name makes valueOf throw IllegalArgumentException, which is not an
        // IOException.
        MutableList(names.size) { UploadState.valueOf(list.getString(it)) }
    } else {
        // With no progress file, every file starts PENDING; receipts already on disk are promoted
        // by the upload session before sending.
        MutableList(names.size) { UploadState.PENDING }
    }
    return UploadProgressStore(dir, names, states)
}
