/*
 * Five sign-in outcomes whose ordinals stay stable only if new values go last.
 */
package app.sync;

/**
 * Declaration order fixes ordinal(). Insert new values at the end.
 */
public enum SignInStatus {
    OK,
    REVOKED,
    OFFLINE,
    NONE,
    OTHER_ACCOUNT,
}
