package app.sync;

import android.content.Context;
import android.os.Build;

import java.io.IOException;

import org.json.JSONObject;

import a2.l_2;

/**
 * Kind 0 checks whether this device is still listed for the signed-in account and returns an
 * AccountStatus. Other kinds register a new device for the expected session and store its
 * credentials.
 */
public final class DeviceSyncFunction implements l_2 {
    public final int kind;
    public final Context context;

    public DeviceSyncFunction(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override // a2.l_2
    public final Object e(Object obj) {
        try {
            AccountStatus accountStatus;
            switch (this.kind) {
                case 0:
                    SessionInfo sessionInfo = (SessionInfo) obj;
                    b2.h_2.e(sessionInfo, "it");
                    Context ctx = this.context;
                    b2.h_2.e(ctx, "ctx");
                    NetworkState loadState = DeviceAuth.loadState(ctx);
                    // Only stored credentials lead to a server check. MISSING gives UNKNOWN, EMPTY
                    // or UNKNOWN give CURRENT, and any other state throws.
                    if (loadState instanceof Present) {
                        String deviceId = ((Present) loadState).credentials.deviceId;
                        q0.E_2 sessionCookie = SessionHelper.getSessionCookie();
                        if (sessionCookie instanceof ValueState) {
                            String header = ((ValueState) sessionCookie).header;
                            if (header != null) {
                                // All three must hold: the session is active, its deviceId equals
                                // the cookie header, and its token equals the stored device id.
                                // Otherwise UNKNOWN is returned without a request.
                                if (sessionInfo.isActive() && b2.h_2.a(sessionInfo.deviceId, header) && b2.h_2.a(sessionInfo.token, deviceId)) {
                                    try {
                                        // A non-200 reply and any request exception both give
                                        // UNKNOWN.
                                        I1.C_2 newRequestBuilder = SessionHelper.newRequestBuilder("/api/devices", header);
                                        newRequestBuilder.k("X-RB-Device", deviceId);
                                        newRequestBuilder.j();
                                        G0.h_2 httpRequest = newRequestBuilder.g();
                                        s2.t_2 client = SessionHelper.getClient();
                                        client.getClass();
                                        s2.x_2 response = new w2.i(client, httpRequest).f();
                                        try {
                                            if (response.e == 200) {
                                                s2.y_2 responseBody = response.h;
                                                accountStatus = DeviceAuth.parseDeviceList(responseBody != null ? responseBody.e() : null, deviceId);
                                            } else {
                                                accountStatus = AccountStatus.UNKNOWN;
                                            }
                                        } catch (Throwable th) {
                                            // The response is passed to a.a_2.d on both paths. On
                                            // failure the throwable goes with it and is rethrown.
                                            a.a_2.d(response, th);
                                            throw th;
                                        }
                                        a.a_2.d(response, null);
                                    } catch (Exception requestError) {
                                        accountStatus = AccountStatus.UNKNOWN;
                                    }
                                    // The network result is rechecked under stateLock because the
                                    // session, cookie or stored credentials can change during the
                                    // request. The result survives only if all of them still
                                    // match.
                                    synchronized (DeviceAuth.stateLock) {
                                        if (sessionInfo.isActive()) {
                                            boolean sameAccount = false;
                                            q0.E_2 currentCookie = SessionHelper.getSessionCookie();
                                            // NoneState leaves sameAccount false, giving UNKNOWN.
                                            // A cookie state that is neither NoneState nor
                                            // ValueState throws.
                                            if (!currentCookie.equals(NoneState.INSTANCE)) {
                                                if (!(currentCookie instanceof ValueState)) {
                                                    throw new O.n_2();
                                                }
                                                sameAccount = b2.h_2.a(((ValueState) currentCookie).header, header);
                                            }
                                            if (sameAccount) {
                                                NetworkState reloadedState = DeviceAuth.loadState(ctx);
                                                O1.d_2 account;
                                                if (reloadedState instanceof Present) {
                                                    account = new O1.d_2(((Present) reloadedState).credentials.deviceId, true);
                                                } else if (reloadedState.equals(Absent.MISSING)) {
                                                    account = new O1.d_2(null, false);
                                                } else if (reloadedState.equals(Absent.EMPTY) || reloadedState.equals(Absent.UNKNOWN)) {
                                                    account = new O1.d_2(null, true);
                                                } else {
                                                    throw new O.n_2();
                                                }
                                                String accountId = (String) account.b;
                                                // A false flag, or a reloaded id different from
                                                // sessionInfo.token, forces UNKNOWN.
                                                if (!((Boolean) account.c).booleanValue() || !b2.h_2.a(accountId, sessionInfo.token)) {
                                                    accountStatus = AccountStatus.UNKNOWN;
                                                } else if (accountStatus == AccountStatus.OTHER && DeviceAuth.resolveLogoutAction(ctx, sessionInfo) == ForgetMode.NONE) {
                                                    accountStatus = AccountStatus.UNKNOWN;
                                                }
                                            } else {
                                                accountStatus = AccountStatus.UNKNOWN;
                                            }
                                            return accountStatus;
                                        }
                                        return AccountStatus.UNKNOWN;
                                    }
                                }
                                return AccountStatus.UNKNOWN;
                            }
                        }
                        accountStatus = AccountStatus.UNKNOWN;
                    } else if (loadState.equals(Absent.MISSING)) {
                        accountStatus = AccountStatus.UNKNOWN;
                    } else if (loadState.equals(Absent.EMPTY) || loadState.equals(Absent.UNKNOWN)) {
                        accountStatus = AccountStatus.CURRENT;
                    } else {
                        throw new O.n_2();
                    }
                    return accountStatus;
                default:
                    SessionInfo expected = (SessionInfo) obj;
                    b2.h_2.e(expected, "expected");
                    // userId serves as the epoch. It must equal DeviceAuth.sessionEpoch both
                    // before registering and again before the push token is marked as sent.
                    long epoch = expected.userId;
                    SourceCallable activeCheck = new SourceCallable(expected, 0);
                    Context ctx2 = this.context;
                    b2.h_2.e(ctx2, "ctx");
                    if (epoch == DeviceAuth.sessionEpoch && (Boolean) activeCheck.a() && expected.isActive()) {
                        SecureCredentialStore store = new SecureCredentialStore(ctx2);
                        NetworkState existing = store.loadCredentials();
                        // Registration runs only when nothing is stored and the state is not
                        // MISSING.
                        if (!(existing instanceof Present) && !existing.equals(Absent.MISSING)) {
                            q0.E_2 cookieState = SessionHelper.getSessionCookie();
                            if (cookieState instanceof ValueState) {
                                String ownerId = ((ValueState) cookieState).header;
                                // The cookie header must be non-null and equal expected.deviceId;
                                // it is then used as the owner for every request below.
                                if (ownerId != null && ownerId.equals(expected.deviceId)) {
                                    String pushToken = Prefs.getPreference("pushToken");
                                    String deviceName = i2.e_2.V(60,
                                            i2.e_2.W(Build.MANUFACTURER + " " + Build.MODEL).toString());
                                    // pushToken is included only when a preference value exists.
                                    JSONObject payload = new JSONObject().put("platform", "android").put("name", deviceName).put("appVersion", "1.0.1");
                                    if (pushToken != null) {
                                        payload.put("pushToken", pushToken);
                                    }
                                    try {
                                        s2.t_2 client2 = SessionHelper.getClient();
                                        G0.h_2 buildRequest = SessionHelper.buildRequest("/api/devices", "POST", payload.toString(), ownerId);
                                        client2.getClass();
                                        s2.x_2 response = new w2.i(client2, buildRequest).f();
                                        try {
                                            String body = response.h == null ? null : response.h.e();
                                            NewDevice created = null;
                                            try {
                                                // Only a 201 reply whose deviceId and deviceSecret
                                                // are both non-empty strings produces a NewDevice.
                                                // Parse errors leave created null.
                                                if (response.e == 201 && body != null) {
                                                    JSONObject responseJson = new JSONObject(body);
                                                    Object idValue = responseJson.opt("deviceId");
                                                    String newDeviceId = idValue instanceof String ? (String) idValue : null;
                                                    if (newDeviceId != null) {
                                                        Object secretValue = responseJson.opt("deviceSecret");
                                                        String deviceSecret = secretValue instanceof String ? (String) secretValue : null;
                                                        if (deviceSecret != null) {
                                                            created = (newDeviceId.length() == 0 || deviceSecret.length() == 0) ? null : new NewDevice(newDeviceId, deviceSecret);
                                                        }
                                                    }
                                                }
                                            } catch (Exception parseError) {
                                            }
                                            if (created == null) {
                                                // A device was created but its credentials are unusable: remove it again.
                                                if (response.e == 201) {
                                                    String orphanId;
                                                    try {
                                                        // A null body parses as "{}", so no id is found and
                                                        // no DELETE is sent.
                                                        JSONObject fallbackJson = new JSONObject(body == null ? "{}" : body);
                                                        Object orphanValue = fallbackJson.opt("deviceId");
                                                        orphanId = orphanValue instanceof String ? (String) orphanValue : null;
                                                    } catch (Exception parseError) {
                                                        orphanId = null;
                                                    }
                                                    if (orphanId != null && orphanId.length() != 0) {
                                                        try {
                                                            s2.t_2 client3 = SessionHelper.getClient();
                                                            b2.k_2 fileNameChars = FileNames.invalidFileNameChars;
                                                            // The id is percent-encoded before going into the
                                                            // path. A failed delete is ignored.
                                                            G0.h_2 buildRequest2 = SessionHelper.buildRequest("/api/devices/".concat(FileNames.percentEncode(orphanId)), "DELETE", null, ownerId);
                                                            client3.getClass();
                                                            new w2.i(client3, buildRequest2).f().close();
                                                        } catch (IOException deleteError) {
                                                        }
                                                    }
                                                }
                                            } else {
                                                z0.e_2 writer = new z0.e_2(store);
                                                StoreAction storeStep = new StoreAction(1, store);
                                                WriterAction writeStep = new WriterAction(1, writer);
                                                DefaultValueSupplier defaults = new DefaultValueSupplier(1);
                                                RegistrationCallback callback = new RegistrationCallback(0);
                                                SessionCheck sessionCheck = new SessionCheck(activeCheck, 1, expected);
                                                StoreAction clearStep = new StoreAction(2, writer);
                                                I1.C_2 registration = new I1.C_2(storeStep, writeStep, defaults, callback, sessionCheck, clearStep);
                                                // pushTokenSent is written only if registration
                                                // succeeded, the stored token still equals the one
                                                // sent, and the epoch is still current. A token
                                                // replaced mid-request is therefore never marked as
                                                // sent.
                                                if (registration.h(epoch, ownerId, created) && pushToken != null
                                                        && b2.h_2.a(Prefs.getPreference("pushToken"), pushToken)
                                                        && epoch == DeviceAuth.sessionEpoch) {
                                                    Prefs.setPreference("pushTokenSent", pushToken);
                                                }
                                            }
                                        } catch (Throwable th) {
                                            a.a_2.d(response, th);
                                            throw th;
                                        }
                                        a.a_2.d(response, null);
                                    } catch (Exception requestError) {
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
            return O1.i.a;
        } catch (Throwable undeclared) {
            // Any throwable from the body propagates unchanged, checked ones included, rather than
            // being wrapped.
            throw rethrowUnchecked(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as-is. The
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
