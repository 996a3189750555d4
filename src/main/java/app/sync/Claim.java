/*
 * Value type for a navigation claim, with equality, hashing and text covering url, navigation,
 * ticket and the attached snapshot.
 */
package app.sync;

import java.util.Objects;

/**
 * A navigation claim: its url, navigation and ticket, plus the login snapshot once one is attached.
 */
public final class Claim {
    public final String url;
    public final long navigation;
    /**
     * The only mutable field, and it takes part in equals and hashCode, so changing it while a
     * Claim is a hash key or set member leaves that entry under a stale hash.
     */
    public LoginSnapshot snapshot;
    public final long ticket;

    public Claim(String url, long navigation, long ticket) {
        this.url = url;
        this.navigation = navigation;
        this.ticket = ticket;
        this.snapshot = null;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Claim)) return false;
        Claim other = (Claim) o;
        if (!Objects.equals(url, other.url)) return false;
        if (navigation != other.navigation) return false;
        if (ticket != other.ticket) return false;
        return Objects.equals(snapshot, other.snapshot);
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the order url, navigation, ticket, snapshot, each as result * 31 +
        // field hash; a null snapshot contributes 0.
        int result = url.hashCode() * 31;
        result = (result + Long.hashCode(navigation)) * 31;
        result = (result + Long.hashCode(ticket)) * 31;
        return result + (snapshot == null ? 0 : snapshot.hashCode());
    }

    @Override
    public final String toString() {
        return "Claim(url=" + url + ", navigation=" + navigation + ", ticket=" + ticket + ", snapshot=" + snapshot + ")";
    }
}
