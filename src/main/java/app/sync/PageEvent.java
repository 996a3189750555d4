/*
 * Enum of the five rbDoc signal phases, one constant for each phase string.
 */
package app.sync;

/** The phase of an rbDoc signal: "commit", "complete", "ack", "hide", "restore". */
public enum PageEvent {
    COMMIT, COMPLETE, ACK, HIDE, RESTORE
}
