/*
 * Single-value enum; FALLBACK is the only result this type can hold.
 */
package app.sync;

/** Outcome recorded in Prefs.lastResult; every main-frame page start resets it to FALLBACK. */
public enum DispatchResult {
    FALLBACK
}
