/*
 * Upload outcome for a call that got a status code. It records whether the body had started,
 * whether the response was recorded and whether it was refused before persisting. The constructor
 * derives the last two from a bit field. After that, equals, hashCode and toString use only the
 * four stored fields.
 */
package app.sync;

/**
 * Value type. The constructor's flags are folded into the booleans and not kept.
 */
public final class Completed extends UploadCallOutcome {
    public final int code;
    public final boolean bodyStarted;
    public final boolean recorded;
    public final boolean prePersistRefusal;

    /**
     * All other bits of flags are ignored. For example, flags 4 gives recorded=true and keeps
     * prePersistRefusal as passed, while flags 0 gives recorded=false.
     */
    public Completed(int code, int flags, boolean bodyStarted, boolean prePersistRefusal) {
        // Flag bit 4 marks the response as recorded; bit 8 clears the refusal flag.
        boolean recorded = (flags & 4) != 0;
        // When bit 8 is set, the prePersistRefusal argument is ignored. For example, flags 12
        // gives recorded=true and prePersistRefusal=false.
        boolean refusal = (flags & 8) != 0 ? false : prePersistRefusal;
        this.code = code;
        this.bodyStarted = bodyStarted;
        this.recorded = recorded;
        this.prePersistRefusal = refusal;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test also rejects null.
        if (!(o instanceof Completed)) {
            return false;
        }
        Completed other = (Completed) o;
        if (this.code != other.code) {
            return false;
        }
        if (this.bodyStarted != other.bodyStarted) {
            return false;
        }
        if (this.recorded != other.recorded) {
            return false;
        }
        return this.prePersistRefusal == other.prePersistRefusal;
    }

    @Override
    public final int hashCode() {
        // Hashes the same four fields that equals compares, so equal responses hash alike.
        int result = Integer.hashCode(this.code) * 31;
        result = (Boolean.hashCode(this.bodyStarted) + result) * 31;
        result = (Boolean.hashCode(this.recorded) + result) * 31;
        return Boolean.hashCode(this.prePersistRefusal) + result;
    }

    @Override
    public final String toString() {
        return "Response(code=" + this.code + ", bodyStarted=" + this.bodyStarted + ", recorded=" + this.recorded + ", prePersistRefusal=" + this.prePersistRefusal + ")";
    }
}
