package app.sync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

/** Marks workId done in doneMarkers, then writes the completion receipt durably: a temp file,
 *  synced, then moved atomically into place. A failed write removes the temp file. */
public final class CompletionReceiptWriter implements Function0 {

    public final String workId;
    public final File dir;
    public final DoneMarkers doneMarkers;

    public CompletionReceiptWriter(DoneMarkers doneMarkers, String workId, File dir) {
        this.doneMarkers = doneMarkers;
        this.workId = workId;
        this.dir = dir;
    }

    @Override
    public final Object invoke() {
        try {
            // The marker is written before any file work, so a failed write still leaves the work
            // marked done.
            doneMarkers.markDone(workId);
            // Readers only ever see the final name. The temp name holds partial writes.
            File receipt = new File(dir, ".completion-notified");
            File tmp = new File(dir, ".completion-notified.tmp");
            try {
                FileOutputStream output = new FileOutputStream(tmp);
                try {
                    byte[] bytes = "notified".getBytes(Charsets.UTF_8);
                    output.write(bytes);
                    // Synced before the move so that after a crash the renamed file is not left
                    // empty.
                    output.getFD().sync();
                } catch (Throwable error) {
                    CloseableKt.closeFinally(output, error);
                    throw error;
                }
                CloseableKt.closeFinally(output, null);
                // The atomic move shows readers either the old receipt or the full new one.
                // REPLACE_EXISTING lets a rerun overwrite it. A filesystem without atomic moves
                // throws, which lands in the cleanup below.
                Files.move(tmp.toPath(), receipt.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                return Unit.INSTANCE;
            } catch (Exception e) {
                // The result of delete is ignored. The original failure is kept as the cause.
                tmp.delete();
                throw new IOException("could not commit completion receipt", e);
            }
        } catch (Throwable error) {
            // Failures from doneMarkers, and the wrapped IOException, propagate unchanged.
            throw sneakyThrow(error);
        }
    }

    // Rethrows without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
