/*
 * Every step is an injected function, so commit only puts them in order. First comes a guarded
 * store write under DeviceAuth.stateLock. Then the device login runs with the lock released.
 * Finally, cookie verification and rollback run back under the lock. Because the login runs
 * unlocked, the epoch may change during it, so holds is handed to the verifier. Every failure path
 * ends in TaskFunction(0) with the new device id and the owner.
 */
package app.sync;

import app.browser.CookieVerifier;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Commits a new device registration: stores its credentials, proves them with a device login
 * whose session cookie names the device, and installs that session, all while the expected
 * session still holds. Anything short of that writes the previous value back and deletes the new
 * device on the server again.
 */
public final class RegistrationCommitter {
    /** The stored credential state (TaskCallable kind 1). */
    private final Function0 load;
    /** Writes the new credentials, true when stored (SessionTask kind 1). */
    private final Function1 write;
    /** A fresh CookieVerifier (DefaultValueSupplier kind 1). */
    private final Function0 verifiers;
    /** The device login, to a SessionCheck (ValueMapper kind 0). */
    private final Function1 login;
    /** Whether the session epoch and the expected session still hold (ActionDispatcher kind 1). */
    private final Function1 guard;
    /** Writes the value held before the registration back (TaskCallable kind 2). */
    private final Function0 rollback;

    public RegistrationCommitter(Function0 load, Function1 write, Function0 verifiers, Function1 login,
            Function1 guard, Function0 rollback) {
        this.load = load;
        this.write = write;
        this.verifiers = verifiers;
        this.login = login;
        this.guard = guard;
        this.rollback = rollback;
    }

    /**
     * True only when the credentials of the device created under owner (the Cookie header the
     * registration started with) are stored and its session is installed.
     */
    public boolean commit(long epoch, String owner, DeviceCredentials created) {
        boolean written = false;
        synchronized (DeviceAuth.stateLock) {
            // A stale epoch skips the write entirely, so written stays false and only the cleanup
            // at the end runs.
            if (holds(epoch)) {
                // Only an empty or unreadable store may take a new device; MISSING may still hold one.
                Object state = load.invoke();
                if (!(state instanceof Present) && state != Absent.MISSING) {
                    written = (Boolean) write.invoke(created);
                    // rollback runs even when the write reported failure, restoring the value held
                    // before the registration.
                    if (!written) rollback.invoke();
                }
            }
        }
        boolean committed = false;
        if (written) {
            // The login runs without the lock, so the store and the epoch can change before its
            // answer is handled.
            Object result = login.invoke(created);
            synchronized (DeviceAuth.stateLock) {
                // Offline, rejected and mismatch results skip verification, so committed stays
                // false and the credentials are rolled back.
                if (result instanceof SessionConfirmed) {
                    CookieVerifier verifier = (CookieVerifier) verifiers.invoke();
                    verifier.setCredentialReader(load);
                    verifier.setStillValid(() -> holds(epoch));
                    // verify gets the owner Cookie header, the new Set-Cookie values and the
                    // device id, and its boolean alone decides whether the commit holds.
                    committed = verifier.verify(owner, ((SessionConfirmed) result).getCookies(), created.deviceId);
                }
                if (!committed) rollback.invoke();
            }
        }
        // This is reached after a stale epoch, an occupied store, a failed write, a failed login
        // or a failed verify. For example, a write that returned false comes straight here without
        // any login.
        if (!committed) new TaskFunction(0).invoke(created.deviceId, owner);
        return committed;
    }

    private boolean holds(long epoch) {
        return (Boolean) guard.invoke(epoch);
    }
}
