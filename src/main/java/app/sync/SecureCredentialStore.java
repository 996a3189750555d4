/*
 * Keeps one encrypted credential string in the "rb_secure" preferences and turns it into a
 * credential state. Each write is read back to confirm it. A write that is not confirmed is queued
 * in a static map keyed by the preferences object. That queued write must be replayed successfully
 * before loadCredentials reads anything, so a load cannot return a value the last requested write
 * should have replaced.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import app.libversion.ValueHolder;

import java.util.Iterator;
import java.util.WeakHashMap;

import javax.crypto.AEADBadTagException;

import org.json.JSONException;
import org.json.JSONObject;
import java.nio.charset.StandardCharsets;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

/**
 * Stores the device credentials as a string in the "rb_secure" preferences. A write that cannot be
 * confirmed is kept in pendingWrites and retried before the next load.
 */
public final class SecureCredentialStore {
    public final ValueHolder prefs;
    public final DeviceAuth cipher;

    public SecureCredentialStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("rb_secure", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = new ValueHolder(7, sharedPreferences);
        this.cipher = DeviceAuth.INSTANCE;
    }

    /**
     * Returns true for failures that retrying cannot fix: a missing device key, a failed
     * authentication tag, bad JSON, an illegal argument, or a key-invalidated exception. The
     * key-invalidated case is matched by simple class name only, so a class of that name in any
     * package counts.
     */
    public static boolean isUnrecoverable(Exception e) {
        if ((e instanceof MissingDeviceKeyException) || (e instanceof AEADBadTagException) || (e instanceof JSONException) || (e instanceof IllegalArgumentException)) {
            return true;
        }
        // Looks for a KeyPermanentlyInvalidatedException among the throwables generated from e
        Iterator it = SequencesKt.generateSequence(e, new ValueMapper(2)).iterator();
        while (it.hasNext()) {
            if (((Throwable) it.next()).getClass().getSimpleName().equals("KeyPermanentlyInvalidatedException")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when nothing is queued for these preferences. Otherwise it replays the queued
     * blob: null means clear, passing the currently stored value. The write counts as applied only
     * when the call succeeds and a fresh read returns exactly the blob; only then is the entry
     * removed. Any exception leaves the entry queued and returns false.
     */
    public final boolean applyPendingWrite() {
        WeakHashMap map = pendingWrites;
        ValueHolder holder = this.prefs;
        PendingRollback pending = (PendingRollback) map.get((SharedPreferences) holder.value);

        if (pending == null) { return true; }
        boolean applied = false;
        try {
            String blob = pending.blob;
            String current = holder.getStoredCredentials();
            applied = (blob == null ? !holder.clearCredentials(current) : !holder.saveCredentials(blob)) || !Intrinsics.areEqual(holder.getStoredCredentials(), blob) ? false : true;
        } catch (Exception unused) {

        }
        if (applied) {
            map.remove((SharedPreferences) holder.value);
        }

        return applied;
    }

    public final CredentialState loadCredentials() {
        CredentialState state;
        // Holding the shared lock keeps a replay and its following read from interleaving with
        // another load.
        synchronized (lock) {
            // A write that is still unconfirmed means the stored string may be stale, so this
            // reports MISSING without reading it.
            if (!applyPendingWrite()) {
                state = Absent.MISSING;
            } else {
                String stored;
                try {
                    stored = this.prefs.getStoredCredentials();
                } catch (Exception unused) {
                    return Absent.MISSING;
                }
                // EMPTY separates "nothing stored" from a read that failed (MISSING) and from data
                // that could not be decoded (UNKNOWN).
                if (stored == null) {
                    state = Absent.EMPTY;
                } else {
                    try {
                        byte[] bytes = DeviceAuth.decryptCredential(stored);
                        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                        Object idValue = json.opt("i");
                        String id = idValue instanceof String ? (String) idValue : null;
                        Object secretValue = json.opt("s");
                        String secret = secretValue instanceof String ? (String) secretValue : null;
                        // A missing, non-string or empty "i" or "s" becomes a JSONException, so it
                        // takes the unrecoverable path below and the bad entry is cleared.
                        if (id == null || id.length() == 0 || secret == null || secret.length() == 0) {
                            throw new JSONException("invalid credentials");
                        }
                        state = new Present(new DeviceCredentials(id, secret));
                    } catch (Exception e) {
                        // Recoverable errors keep the stored string for a later attempt.
                        // Unrecoverable ones delete it and report UNKNOWN, and a failed delete is
                        // ignored.
                        if (!isUnrecoverable(e)) {
                            state = Absent.MISSING;
                        } else {
                            try {
                                this.prefs.clearCredentials(stored);
                            } catch (Exception unused) {
                            }
                            state = Absent.UNKNOWN;
                        }
                    }
                }
            }
        }
        return state;
    }

    /**
     * Skips the write when the stored value already equals newBlob; a null newBlob clears the
     * entry. A write counts only if a read-back matches. On failure newBlob is queued for replay,
     * replacing any older queued value; on success any queued value is dropped.
     */
    public final void writeOrQueue(String newBlob) {
        ValueHolder holder = this.prefs;
        boolean ok = false;
        try {
            String current = holder.getStoredCredentials();
            if (Intrinsics.areEqual(current, newBlob)) { ok = true;
            } else { ok = (newBlob == null ? holder.clearCredentials(current) : holder.saveCredentials(newBlob)) && Intrinsics.areEqual(holder.getStoredCredentials(), newBlob); }
        } catch (Exception unused) {
            ok = false;
        }
        WeakHashMap map = pendingWrites;
        if (ok) {
            map.remove((SharedPreferences) holder.value);
        } else {
            map.put((SharedPreferences) holder.value, new PendingRollback(newBlob));
        }
    }

    public static final Object lock = new Object();
    /**
     * Static and weakly keyed by the preferences object, so stores built on the same object share
     * one queue entry, and the entry lasts no longer than that object.
     */
    public static final WeakHashMap pendingWrites = new WeakHashMap();
}
