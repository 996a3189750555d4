/*
 * Immutable value of ticket, navigation, cookie and device, with equality, hashing and text over
 * all four fields. Claim includes it in its own equals and hashCode.
 */
package app.sync;

import java.util.Objects;

/**
 * A snapshot of the login state: ticket, navigation, cookie and device.
 */
public final class LoginSnapshot {
    public final String cookie;
    public final String device;
    public final long navigation;
    public final long ticket;

    public LoginSnapshot(long ticket, long navigation, String cookie, String device) {
        this.ticket = ticket;
        this.navigation = navigation;
        this.cookie = cookie;
        this.device = device;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LoginSnapshot)) return false;
        LoginSnapshot other = (LoginSnapshot) o;
        if (ticket != other.ticket) return false;
        if (navigation != other.navigation) return false;
        // Cookie and device may be null; null equals null here, and hashCode hashes null as 0.
        if (!Objects.equals(cookie, other.cookie)) return false;
        return Objects.equals(device, other.device);
    }

    @Override
    public final int hashCode() {
        // Fields are folded as result * 31 + field hash in the order ticket, navigation, cookie,
        // device, matching the fields compared in equals.
        int result = Long.hashCode(ticket) * 31;
        result = (result + Long.hashCode(navigation)) * 31;
        result = (result + (cookie == null ? 0 : cookie.hashCode())) * 31;
        return result + (device != null ? device.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "LoginSnapshot(ticket=" + ticket + ", navigation=" + navigation + ", cookie=" + cookie + ", device=" + device + ")";
    }
}
