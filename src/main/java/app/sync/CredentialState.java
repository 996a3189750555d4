package app.sync;

/**
 * The stored device credential: {@link Present} with the credentials, or one of the {@link Absent}
 * states (EMPTY = nothing stored, UNKNOWN = an unreadable value was deleted, MISSING = the store
 * cannot be read now or a pending write is unconfirmed).
 */
public sealed interface CredentialState permits Present, Absent {
}
