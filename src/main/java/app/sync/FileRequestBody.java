/*
 * Streams a file to OkHttp as an application/octet-stream body in 32 KiB chunks. It records
 * whether any bytes reached the sink, and a cancelled flag set from outside lets isSendable decide
 * whether the body counts as sent.
 */
package app.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kotlin.io.CloseableKt;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public final class FileRequestBody extends RequestBody {

    public final MediaType mediaType;
    public final File file;
    /**
     * Set just before the first non-empty chunk is passed to the sink, so it can be true even if
     * that write then fails.
     */
    public volatile boolean written;
    /**
     * Both flags are volatile because they are written by writeTo and by UploadCancelListener and read by
     * isSendable.
     */
    public volatile boolean cancelled;

    public FileRequestBody(File file) {
        super();
        this.mediaType = MediaType.get("application/octet-stream");
        this.file = file;
    }

    @Override
    public final long contentLength() {
        // Read from disk on every call; File.length returns 0 for a missing file.
        return file.length();
    }

    @Override
    public final MediaType contentType() {
        return this.mediaType;
    }

    @Override
    public final void writeTo(BufferedSink sink) throws IOException {
        FileInputStream stream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[32768];
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) break;
                // Zero-length reads are skipped so written only reflects real bytes.
                if (read != 0) {
                    written = true;
                    sink.write(buffer, 0, read);
                }
            }
        } catch (Throwable error) {
            // Rethrows the original error after closing; if close also fails, that failure is
            // added to it as suppressed rather than replacing it.
            try { throw error; } finally { CloseableKt.closeFinally(stream, error); }
        }
        CloseableKt.closeFinally(stream, null);
    }

    public final boolean isSendable() {
        // Once any bytes have been written the body is sendable. Otherwise it is sendable only
        // when cancelled and the file is empty: an empty file cancelled before writeTo gives true,
        // and a 10-byte file not yet written gives false.
        if (!written) return cancelled && file.length() == 0;
        return true;
    }
}
