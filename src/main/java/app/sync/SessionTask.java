/*
 * Holds two one-argument tasks chosen by kind. Kind 0 passes an HTTP Response, together with the
 * DeviceCredentials in state, to DeviceAuth.parseLoginResponse. Any other kind saves new
 * DeviceCredentials through the CredentialWriter in state. Under SecureCredentialStore.lock it
 * first snapshots the stored value into writer.entry. It then takes the lock again to encrypt and
 * save a JSON form, falling back to writeOrQueue with the previous value. The task returns whether
 * the save was accepted.
 */
package app.sync;

import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONObject;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class SessionTask implements Function1 {
    public final int kind;
    public final Object state;

    public SessionTask(int kind, Object state) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                // Reads the body text, which is null without a body, and all Set-Cookie values,
                // then passes them on with response.code().
                Response response = (Response) arg;
                Intrinsics.checkNotNullParameter(response, "r");
                ResponseBody body = response.body();
                String bodyText;
                try {
                    bodyText = body != null ? body.string() : null;
                } catch (IOException e) {
                    // string() reads the whole body and closes it. Its IOException is wrapped
                    // unchecked because invoke cannot declare it.
                    throw new UncheckedIOException(e);
                }
                List list = response.headers("Set-Cookie");
                return DeviceAuth.parseLoginResponse(response.code(), bodyText, list, (DeviceCredentials) this.state);
            default:
                // writer.owner supplies the store for both locked sections.
                // SecureCredentialStore.lock is reached through the class, so these steps exclude
                // each other across all store instances.
                CredentialWriter writer = (CredentialWriter) this.state;
                DeviceCredentials credentials = (DeviceCredentials) arg;
                Intrinsics.checkNotNullParameter(credentials, "it");
                SecureCredentialStore secureCredentialStore = writer.owner;
                PendingRollback snapshot;
                synchronized (SecureCredentialStore.lock) {
                    boolean valid = secureCredentialStore.applyPendingWrite();
                    snapshot = null;
                    // An unapplied pending write or a failed read leaves snapshot null, and then nothing is
                    // written.
                    if (valid) {
                        try {
                            snapshot = new PendingRollback(secureCredentialStore.prefs.getStoredCredentials());
                        } catch (Exception unused) {
                        }
                    }
                }
                boolean written = false;
                if (snapshot != null) {
                    // writer.entry receives the snapshot even if the write below later fails.
                    writer.entry = snapshot;
                    SecureCredentialStore store = writer.owner;
                    synchronized (SecureCredentialStore.lock) {
                        write:
                        {
                            // The lock is released between snapshot and write, so the pending write
                            // is checked again.
                            if (store.applyPendingWrite()) {
                                String previous;
                                String encrypted;
                                try {
                                    previous = store.prefs.getStoredCredentials();
                                    // Credentials are stored as compact JSON with keys i and s,
                                    // encoded as UTF-8 before encryption.
                                    String json = new JSONObject().put("i", credentials.deviceId).put("s", credentials.deviceSecret).toString();
                                    Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                                    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                    DeviceAuth auth = store.cipher;
                                    // Whether any value was stored before is passed on; a first
                                    // save, with previous null, passes true.
                                    boolean noPrevious = previous == null;
                                    auth.getClass();
                                    encrypted = DeviceAuth.encryptCredential(bytes, noPrevious);
                                } catch (Exception unused) {
                                    // The new value could not be prepared; leave the store untouched.
                                    break write;
                                }
                                try {
                                    // An accepted write drops this preferences object's pendingWrites
                                    // entry. A refused or throwing write restores the cache to the
                                    // previous value.
                                    if (store.prefs.saveCredentials(encrypted)) {
                                        SecureCredentialStore.pendingWrites.remove((SharedPreferences) store.prefs.value);
                                        written = true;
                                    } else {
                                        // writeOrQueue receives previous, which is null on a first
                                        // save.
                                        store.writeOrQueue(previous);
                                    }
                                } catch (Exception unused) {
                                    store.writeOrQueue(previous);
                                }
                            }
                        }
                    }
                }
                // The result is true only when saveCredentials accepted the value. A null
                // snapshot, a failed second applyPendingWrite check, a preparation error, or a
                // refused or throwing save all give false.
                return Boolean.valueOf(written);
        }
    }
}
