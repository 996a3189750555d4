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

/** Marks the state on the tracker, then writes the completion receipt durably: a temp file,
 *  synced, then moved atomically into place. A failed write removes the temp file. */
public final class CompletionReceiptWriter implements Function0 {

    public final String state;
    public final File dir;
    public final DoneMarkers tracker;

    public CompletionReceiptWriter(DoneMarkers tracker, String state, File dir) {
        this.tracker = tracker;
        this.state = state;
        this.dir = dir;
    }

    @Override
    public final Object invoke() {
        try {
            // The tracker is marked before any file work, so a failed write still leaves the state
            // marked.
            tracker.markDone(state);
            File dir = this.dir;
            // Readers only ever see the final name. The temp name holds partial writes.
            File file = new File(dir, ".completion-notified");
            File file2 = new File(dir, ".completion-notified.tmp");
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file2);
                try {
                    byte[] bytes = "notified".getBytes(Charsets.UTF_8);
                    fileOutputStream.write(bytes);
                    // Synced before the move so that after a crash the renamed file is not left
                    // empty.
                    fileOutputStream.getFD().sync();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(fileOutputStream, th);
                    throw th;
                }
                CloseableKt.closeFinally(fileOutputStream, null);
                // The atomic move shows readers either the old receipt or the full new one.
                // REPLACE_EXISTING lets a rerun overwrite it. A filesystem without atomic moves
                // throws, which lands in the cleanup below.
                Files.move(file2.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                return Unit.INSTANCE;
            } catch (Exception e2) {
                // The result of delete is ignored. The original failure is kept as the cause.
                file2.delete();
                throw new IOException("could not commit completion receipt", e2);
            }
        } catch (Throwable th) {
            // Failures from the tracker, and the wrapped IOException, propagate unchanged.
            throw sneakyThrow(th);
        }
    }

    // Rethrows without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
