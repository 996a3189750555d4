/*
 * Gives three constant CredentialState values, each carrying no data.
 */
package app.sync;

public enum Absent implements CredentialState {
    EMPTY,
    UNKNOWN,
    MISSING
}
