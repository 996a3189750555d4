package app.sync;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value holder compared by blob alone. A null blob is allowed and hashes to 0.
 */
public final class PendingRollback {
    public final String blob;

    public PendingRollback(String str) {
        this.blob = str;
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
        String str = this.blob;
        return str == null ? 0 : str.hashCode();
    }

    @Override
    public final String toString() {
        return "PendingRollback(blob=" + this.blob + ")";
    }
}
