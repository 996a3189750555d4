/*
 * Pairs the store being written with the snapshot a rollback restores. entry is volatile, so a
 * snapshot set by one thread is visible to any other thread that reads it.
 */
package app.sync;

/**
 * The write context of one device registration: the store written to and the snapshot of the
 * value it held before, which a rollback writes back.
 */
public final class CredentialWriter {
    /** The store written to. */
    public final SecureCredentialStore owner;
    /** The value the store held before the write, once taken. */
    public volatile PendingRollback entry;

    public CredentialWriter(SecureCredentialStore owner) {
        this.owner = owner;
    }
}
