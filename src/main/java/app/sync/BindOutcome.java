/*
 * Names the four outcomes a bind attempt can report.
 */
package app.sync;

public enum BindOutcome {
    APPLIED,
    UNBOUND,
    SUPERSEDED,
    UNCONFIRMED,
}
