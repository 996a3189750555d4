package app.sync;

/**
 * What ValueHolder.handleSessionResult does after a session job; it switches on the ordinal, so
 * the order is fixed.
 */
public enum SessionAction {
    /** Go to the home page when the session cookie was dropped. */
    HOME,
    /** Refresh or reset the activity's state only; never navigate. */
    STAY,
    /** Continue to the job's target (restore it, or load it afresh). */
    CONTINUE
}
