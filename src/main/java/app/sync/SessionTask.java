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

    public SessionTask(int i3, Object obj) {
        this.kind = i3;
        this.state = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // Reads the body text, which is null without a body, and all Set-Cookie values,
                // then passes them on with response.e.
                Response response = (Response) obj;
                Intrinsics.checkNotNullParameter(response, "r");
                ResponseBody body = response.body();
                String bodyText;
                try {
                    bodyText = body != null ? body.string() : null;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                List list = response.headers("Set-Cookie");
                return DeviceAuth.parseLoginResponse(response.code(), bodyText, list, (DeviceCredentials) this.state);
            default:
                // Writes the new credentials and returns true only when the store accepts the
                // write.
                CredentialWriter credential = (CredentialWriter) this.state;
                DeviceCredentials it = (DeviceCredentials) obj;
                Intrinsics.checkNotNullParameter(it, "it");
                SecureCredentialStore secureCredentialStore = credential.owner;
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
                boolean z3 = false;
                if (snapshot != null) {
                    // credential.c receives the snapshot even if the write below later fails.
                    credential.entry = snapshot;
                    SecureCredentialStore secureCredentialStore2 = credential.owner;
                    synchronized (SecureCredentialStore.lock) {
                        write:
                        {
                            // The lock is released between snapshot and write, so the pending write
                            // is checked again.
                            if (secureCredentialStore2.applyPendingWrite()) {
                                String previous;
                                String encrypted;
                                try {
                                    previous = secureCredentialStore2.prefs.getStoredCredentials();
                                    // Serialized as {"i": deviceId, "s": deviceSecret}. noPrevious
                                    // passes whether the store held a value before.
                                    String json = new JSONObject().put("i", it.deviceId).put("s", it.deviceSecret).toString();
                                    Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                                    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                    DeviceAuth auth = secureCredentialStore2.cipher;
                                    boolean noPrevious = previous == null;
                                    auth.getClass();
                                    encrypted = DeviceAuth.encryptCredential(bytes, noPrevious);
                                } catch (Exception unused2) {
                                    // The new value could not be prepared; leave the store untouched.
                                    break write;
                                }
                                try {
                                    // An accepted write drops this preferences object's pendingWrites
                                    // entry. A refused or throwing write restores the cache to the
                                    // previous value.
                                    if (secureCredentialStore2.prefs.saveCredentials(encrypted)) {
                                        SecureCredentialStore.pendingWrites.remove((SharedPreferences) secureCredentialStore2.prefs.value);
                                        z3 = true;
                                    } else {
                                        secureCredentialStore2.writeOrQueue(previous);
                                    }
                                } catch (Exception unused3) {
                                    secureCredentialStore2.writeOrQueue(previous);
                                }
                            }
                        }
                    }
                }
                return Boolean.valueOf(z3);
        }
    }
}
