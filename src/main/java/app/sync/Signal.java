/*
 * Holds one page signal in final fields, with value equality over all five fields and a hash and
 * string form that agree with it.
 */
package app.sync;

import java.util.Objects;

/**
 * A signal from the page: an epoch's token, the reported phase, the page URL and an optional challenge.
 */
public final class Signal {

    public final long epoch;
    public final String token;
    public final PageEvent phase;
    public final String url;
    /** May be null. */
    public final String challenge;

    public Signal(long epoch, String token, PageEvent phase, String url, String challenge) {
        this.epoch = epoch;
        this.token = token;
        this.phase = phase;
        this.url = url;
        this.challenge = challenge;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Signal)) {
            return false;
        }
        Signal other = (Signal) o;
        if (epoch != other.epoch) {
            return false;
        }
        if (!Objects.equals(token, other.token)) {
            return false;
        }
        // phase is compared by reference rather than with equals.
        if (phase != other.phase) {
            return false;
        }
        if (!Objects.equals(url, other.url)) {
            return false;
        }
        // challenge may be null on either side; Objects.equals counts two nulls as equal.
        return Objects.equals(challenge, other.challenge);
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with factor 31; token, phase and url are
        // dereferenced, so hashing needs them non-null, while a null challenge adds 0.
        int result = Long.hashCode(epoch) * 31;
        result = (token.hashCode() + result) * 31;
        result = (phase.hashCode() + result) * 31;
        result = (url.hashCode() + result) * 31;
        return result + (challenge == null ? 0 : challenge.hashCode());
    }

    @Override
    public final String toString() {
        return "Signal(epoch=" + epoch + ", token=" + token + ", phase=" + phase + ", url=" + url
                + ", challenge=" + challenge + ")";
    }
}
