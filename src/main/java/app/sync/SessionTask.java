package app.sync;

import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONObject;

public final class SessionTask implements a2.l_2 {
    public final int kind;
    public final Object state;

    public SessionTask(int i3, Object obj) {
        this.kind = i3;
        this.state = obj;
    }

    @Override
    public final Object e(Object obj) {
        switch (this.kind) {
            case 0:
                // Reads the body text, which is null without a body, and all Set-Cookie values,
                // then passes them on with response.e.
                s2.x_2 response = (s2.x_2) obj;
                b2.h_2.e(response, "r");
                s2.y_2 body = response.h;
                String bodyText = body != null ? body.e() : null;
                List list = response.g.e("Set-Cookie");
                return DeviceAuth.parseLoginResponse(response.e, bodyText, list, (DeviceCredentials) this.state);
            default:
                // Writes the new credentials and returns true only when the store accepts the
                // write.
                z0.e_2 credential = (z0.e_2) this.state;
                DeviceCredentials it = (DeviceCredentials) obj;
                b2.h_2.e(it, "it");
                SecureCredentialStore secureCredentialStore = (SecureCredentialStore) credential.b;
                h0.h_2 snapshot;
                synchronized (SecureCredentialStore.lock) {
                    boolean valid = secureCredentialStore.isCacheValid();
                    snapshot = null;
                    // An invalid cache or a failed read leaves snapshot null, and then nothing is
                    // written.
                    if (valid) {
                        try {
                            snapshot = new h0.h_2(8, secureCredentialStore.store.w());
                        } catch (Exception unused) {
                        }
                    }
                }
                boolean z3 = false;
                if (snapshot != null) {
                    // credential.c receives the snapshot even if the write below later fails.
                    credential.c = snapshot;
                    SecureCredentialStore secureCredentialStore2 = (SecureCredentialStore) credential.b;
                    synchronized (SecureCredentialStore.lock) {
                        write:
                        {
                            // The lock is released between snapshot and write, so cache validity
                            // is checked again.
                            if (secureCredentialStore2.isCacheValid()) {
                                String previous;
                                String encrypted;
                                try {
                                    previous = secureCredentialStore2.store.w();
                                    // Serialized as {"i": deviceId, "s": deviceSecret}. noPrevious
                                    // passes whether the store held a value before.
                                    String json = new JSONObject().put("i", it.deviceId).put("s", it.deviceSecret).toString();
                                    b2.h_2.d(json, "toString(...)");
                                    byte[] bytes = json.getBytes(i2.a_2.a);
                                    b2.h_2.d(bytes, "getBytes(...)");
                                    DeviceAuth auth = secureCredentialStore2.auth;
                                    boolean noPrevious = previous == null;
                                    auth.getClass();
                                    encrypted = DeviceAuth.encryptCredential(bytes, noPrevious);
                                } catch (Exception unused2) {
                                    // The new value could not be prepared; leave the store untouched.
                                    break write;
                                }
                                try {
                                    // An accepted write drops this preferences object's tokenCache
                                    // entry. A refused or throwing write restores the cache to the
                                    // previous value.
                                    if (secureCredentialStore2.store.z(encrypted)) {
                                        SecureCredentialStore.tokenCache.remove((SharedPreferences) secureCredentialStore2.store.c);
                                        z3 = true;
                                    } else {
                                        secureCredentialStore2.updateCache(previous);
                                    }
                                } catch (Exception unused3) {
                                    secureCredentialStore2.updateCache(previous);
                                }
                            }
                        }
                    }
                }
                return Boolean.valueOf(z3);
        }
    }
}
