/*
 * Two Failure objects are equal exactly when bodyStarted matches, and the hash and string form use
 * only that flag, so any two failures with the same flag can stand in for each other in sets and
 * maps.
 */
package app.sync;

/** A failed result; [bodyStarted] tells whether the body had started. */
public final class Failure extends UploadCallOutcome {

    public final boolean bodyStarted;

    public Failure(boolean bodyStarted) {
        this.bodyStarted = bodyStarted;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Failure)) {
            return false;
        }
        Failure other = (Failure) o;
        return bodyStarted == other.bodyStarted;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(bodyStarted);
    }

    @Override
    public final String toString() {
        return "Failure(bodyStarted=" + bodyStarted + ")";
    }
}
