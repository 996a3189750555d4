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
 * confirmed is kept in tokenCache and retried before the next load.
 */
public final class SecureCredentialStore {
    public final ValueHolder store;
    public final DeviceAuth cipher;

    public SecureCredentialStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("rb_secure", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.store = new ValueHolder(7, sharedPreferences);
        this.cipher = DeviceAuth.INSTANCE;
    }

    /**
     * True for errors that make loadCredentials delete the stored value. Any other failure leaves
     * the value in place, and the load reports MISSING.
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
     * Retries a write that setCredentials could not confirm. Returns true when nothing is pending
     * or the retry reads back the expected value, and only then drops the entry. Any exception
     * counts as failure.
     */
    public final boolean isCacheValid() {
        WeakHashMap map = tokenCache;
        ValueHolder holder = this.store;
        PendingRollback fs = (PendingRollback) map.get((SharedPreferences) holder.value);

        if (fs == null) { return true; }
        boolean applied = false;
        try {
            String blob = fs.blob;
            String current = holder.getStoredCredentials();
            // A null blob means clear. Success needs the store call to return true and a re-read
            // to equal the blob.
            applied = (blob == null ? !holder.clearCredentials(current) : !holder.saveCredentials(blob)) || !Intrinsics.areEqual(holder.getStoredCredentials(), blob) ? false : true;
        } catch (Exception unused) {

        }
        if (applied) {
            map.remove((SharedPreferences) holder.value);
        }

        return applied;
    }

    /**
     * MISSING if a pending write can't be applied or a read fails recoverably. EMPTY if nothing is
     * stored. UNKNOWN after deleting an unreadable value.
     */
    public final CredentialState loadCredentials() {
        CredentialState deviceCredentials;
        synchronized (lock) {
            if (!isCacheValid()) {
                deviceCredentials = Absent.MISSING;
            } else {
                String qc;
                try {
                    qc = this.store.getStoredCredentials();
                } catch (Exception unused) {
                    return Absent.MISSING;
                }
                if (qc == null) {
                    deviceCredentials = Absent.EMPTY;
                } else {
                    try {
                        byte[] bytes = DeviceAuth.decryptCredential(qc);
                        JSONObject jSONObject = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                        Object opt = jSONObject.opt("i");
                        String id = opt instanceof String ? (String) opt : null;
                        Object opt2 = jSONObject.opt("s");
                        String secret = opt2 instanceof String ? (String) opt2 : null;
                        // "i" and "s" must both be non-empty strings. Otherwise the JSONException
                        // counts as unrecoverable and the stored value is cleared.
                        if (id == null || id.length() == 0 || secret == null || secret.length() == 0) {
                            throw new JSONException("invalid credentials");
                        }
                        deviceCredentials = new Present(new DeviceCredentials(id, secret));
                    } catch (Exception e) {
                        if (!isUnrecoverable(e)) {
                            deviceCredentials = Absent.MISSING;
                        } else {
                            try {
                                // A failed delete is ignored, and UNKNOWN is returned either way.
                                this.store.clearCredentials(qc);
                            } catch (Exception unused) {
                            }
                            deviceCredentials = Absent.UNKNOWN;
                        }
                    }
                }
            }
        }
        return deviceCredentials;
    }

    /**
     * A null newBlob clears the stored value. A value equal to the current one counts as success
     * without any write.
     */
    public final void updateCache(String newBlob) {
        ValueHolder holder = this.store;
        boolean ok = false;
        try {
            String current = holder.getStoredCredentials();
            if (Intrinsics.areEqual(current, newBlob)) { ok = true;
            } else { ok = (newBlob == null ? holder.clearCredentials(current) : holder.saveCredentials(newBlob)) && Intrinsics.areEqual(holder.getStoredCredentials(), newBlob); }
        } catch (Exception unused) {
            ok = false;
        }
        WeakHashMap map = tokenCache;
        if (ok) {
            map.remove((SharedPreferences) holder.value);
        } else {
            map.put((SharedPreferences) holder.value, new PendingRollback(newBlob));
        }
    }

    public static final Object lock = new Object();
    /**
     * Keyed weakly by the SharedPreferences instance, so an entry lasts only while that instance
     * is reachable elsewhere.
     */
    public static final WeakHashMap tokenCache = new WeakHashMap();
}
