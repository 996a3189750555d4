/*
 * Holds one stored credential blob, which may be null. Equality, hash and text form are all based
 * on that string alone.
 */
package app.sync;

import kotlin.jvm.internal.Intrinsics;

public final class PendingRollback {
    public final String blob;

    public PendingRollback(String blob) {
        this.blob = blob;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingRollback)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.blob, ((PendingRollback) obj).blob)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String blob = this.blob;
        // A null blob hashes to 0, which is consistent with equals treating two null blobs as
        // equal.
        return blob == null ? 0 : blob.hashCode();
    }

    @Override
    public final String toString() {
        return "PendingRollback(blob=" + this.blob + ")";
    }
}
