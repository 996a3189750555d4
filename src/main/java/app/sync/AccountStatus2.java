package app.sync;

/**
 * Declaration order fixes ordinal(). Insert new values at the end.
 */
public enum AccountStatus2 {
    OK,
    REVOKED,
    OFFLINE,
    NONE,
    OTHER_ACCOUNT,
}
