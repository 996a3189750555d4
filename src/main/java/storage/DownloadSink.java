/*
 * An immutable holder of the three parts; it does no writing itself, and commit or abort are run
 * by whoever holds it.
 */
package storage;

import java.io.OutputStream;

import kotlin.jvm.functions.Function0;

/**
 * The target of one download: the stream the bytes go to, commit (publishes the file and returns
 * its Uri to open, or null) and abort (removes what was written).
 */
public final class DownloadSink {
    public final OutputStream stream;
    /**
     * Each action is a Function0, called with no arguments.
     */
    public final Function0<?> commit;
    public final Function0<?> abort;

    /** The last argument is a default-argument mask of the caller and carries no value. */
    public DownloadSink(OutputStream stream, Function0<?> commit, Function0<?> abort, int mask) {
        this.stream = stream;
        this.commit = commit;
        this.abort = abort;
    }
}
