/*
 * Pure static rule with no state; the caller keeps the timing and the in-flight flag.
 */
package core;

/** Decides whether a /login page start runs the stored-credential sign-in. */
public final class LoginThrottle {
    /** Least time between two sign-ins started from login pages. */
    public static final long MIN_GAP_MS = 5000;

    private LoginThrottle() {
    }

    /**
     * True when no sign-in is in flight and the last one started at least {@link #MIN_GAP_MS} ago
     * (the caller has checked that {@code url} is a /login page). A login page that replaces a loaded page (an expired session) is
     * handled like the first one, so {@code pageLoaded} does not change the answer.
     */
    public static boolean shouldHandleLogin(boolean pageLoaded, String url, boolean restoreRunning, long msSinceLast) {
        // Example: 4999 ms since the last sign-in gives false, and 5000 ms gives true when nothing
        // is running.
        return !restoreRunning && msSinceLast >= MIN_GAP_MS;
    }
}
