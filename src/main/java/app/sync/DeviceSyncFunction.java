/*
 * Runs device-sync work for one session, chosen by kind. Kind 0 reads the stored credentials and
 * the current session cookie, fetches the server's device list, then re-checks the session, cookie
 * and stored credentials under DeviceAuth.stateLock before returning the parsed DeviceListState.
 * The other kind registers this device with a POST, deletes a server-side device whose reply
 * lacked usable credentials, or passes valid credentials to RegistrationCommitter and then records
 * the push token as sent. Both read SessionHelper's shared cookie state and client, and exceptions
 * from the HTTP exchanges end as UNKNOWN or as no change rather than escaping.
 */
package app.sync;

import android.content.Context;
import android.os.Build;

import java.io.IOException;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Kind 0 checks whether this device is still listed for the signed-in account and returns a
 * DeviceListState. Other kinds register a new device for the expected session and store its
 * credentials.
 */
public final class DeviceSyncFunction implements Function1 {
    /**
     * Picks the branch of invoke: 0 is the device-list check, any other value is registration.
     */
    public final int kind;
    public final Context context;

    public DeviceSyncFunction(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // Function1
    public final Object invoke(Object arg) {
        try {
            DeviceListState listState;
            switch (this.kind) {
                case 0:
                    SessionInfo sessionInfo = (SessionInfo) arg;
                    Intrinsics.checkNotNullParameter(sessionInfo, "it");
                    Context ctx = this.context;
                    Intrinsics.checkNotNullParameter(ctx, "ctx");
                    // Only a Present state can lead to a request; the absent states are answered
                    // from storage alone.
                    CredentialState state = DeviceAuth.loadState(ctx);
                    if (state instanceof Present) {
                        String deviceId = ((Present) state).credentials.deviceId;
                        CookieState sessionCookie = SessionHelper.getSessionCookie();
                        if (sessionCookie instanceof CookieHeader) {
                            String header = ((CookieHeader) sessionCookie).header;
                            if (header != null) {
                                // All three must hold: the session is active, its cookie equals
                                // the cookie header, and its deviceId equals the stored device id.
                                // Otherwise UNKNOWN is returned without a request.
                                if (sessionInfo.isActive() && Intrinsics.areEqual(sessionInfo.cookie, header) && Intrinsics.areEqual(sessionInfo.deviceId, deviceId)) {
                                    try {
                                        // The cookie header is the request owner and the stored
                                        // device id goes in X-RB-Device; parseDeviceList receives
                                        // the same id to classify the returned list.
                                        Request.Builder newRequestBuilder = SessionHelper.newRequestBuilder("/api/devices", header);
                                        newRequestBuilder.header("X-RB-Device", deviceId);
                                        newRequestBuilder.get();
                                        Request httpRequest = newRequestBuilder.build();
                                        OkHttpClient client = SessionHelper.getClient();
                                        // getClass dereferences client, so a null client throws
                                        // NullPointerException here, which the catch below turns
                                        // into UNKNOWN.
                                        client.getClass();
                                        Response response = client.newCall(httpRequest).execute();
                                        try {
                                            // Only status 200 is parsed; any other, such as 401 or
                                            // 500, gives UNKNOWN without reading the body, and a
                                            // 200 without a body passes null.
                                            if (response.code() == 200) {
                                                ResponseBody responseBody = response.body();
                                                listState = DeviceAuth.parseDeviceList(responseBody != null ? responseBody.string() : null, deviceId);
                                            } else {
                                                listState = DeviceListState.UNKNOWN;
                                            }
                                        } catch (Throwable e) {
                                            // The response is passed to CloseableKt.closeFinally on both paths. On
                                            // failure the throwable goes with it and is rethrown.
                                            CloseableKt.closeFinally(response, e);
                                            throw e;
                                        }
                                        // On success the response is closed with no pending
                                        // throwable before listState is used below.
                                        CloseableKt.closeFinally(response, null);
                                    } catch (Exception requestError) {
                                        listState = DeviceListState.UNKNOWN;
                                    }
                                    // The request ran without the lock, so session, cookie and
                                    // stored credentials may have changed meanwhile; all three are
                                    // checked again while holding stateLock.
                                    synchronized (DeviceAuth.stateLock) {
                                        if (sessionInfo.isActive()) {
                                            boolean sameAccount = false;
                                            CookieState currentCookie = SessionHelper.getSessionCookie();
                                            // CookieUnreadable leaves sameAccount false, giving UNKNOWN.
                                            // A cookie state that is neither CookieUnreadable nor
                                            // CookieHeader throws.
                                            if (!currentCookie.equals(CookieUnreadable.INSTANCE)) {
                                                if (!(currentCookie instanceof CookieHeader)) {
                                                    throw new NoWhenBranchMatchedException();
                                                }
                                                // sameAccount holds only when the current cookie
                                                // header still equals the one the request was sent
                                                // with.
                                                sameAccount = Intrinsics.areEqual(((CookieHeader) currentCookie).header, header);
                                            }
                                            if (sameAccount) {
                                                // Credentials are loaded again instead of reusing
                                                // state so the comparison sees what is stored now.
                                                CredentialState reloadedState = DeviceAuth.loadState(ctx);
                                                Pair account;
                                                if (reloadedState instanceof Present) {
                                                    account = new Pair(((Present) reloadedState).credentials.deviceId, true);
                                                } else if (reloadedState.equals(Absent.MISSING)) {
                                                    account = new Pair(null, false);
                                                } else if (reloadedState.equals(Absent.EMPTY) || reloadedState.equals(Absent.UNKNOWN)) {
                                                    account = new Pair(null, true);
                                                } else {
                                                    throw new NoWhenBranchMatchedException();
                                                }
                                                // A reload that is no longer Present yields a null
                                                // id, so UNKNOWN follows whenever
                                                // sessionInfo.deviceId is non-null; MISSING always
                                                // gives UNKNOWN through its false flag.
                                                String accountId = (String) account.getFirst();
                                                // A false flag, or a reloaded id different from
                                                // sessionInfo.deviceId, forces UNKNOWN.
                                                if (!((Boolean) account.getSecond()).booleanValue() || !Intrinsics.areEqual(accountId, sessionInfo.deviceId)) {
                                                    listState = DeviceListState.UNKNOWN;
                                                } else if (listState == DeviceListState.OTHER && DeviceAuth.resolveLogoutAction(ctx, sessionInfo) == ForgetMode.NONE) {
                                                    listState = DeviceListState.UNKNOWN;
                                                }
                                            } else {
                                                listState = DeviceListState.UNKNOWN;
                                            }
                                            return listState;
                                        }
                                        // A session that became inactive while the request ran
                                        // gives UNKNOWN even when the list was fetched.
                                        return DeviceListState.UNKNOWN;
                                    }
                                }
                                return DeviceListState.UNKNOWN;
                            }
                        }
                        // Reached when the cookie state is not a CookieHeader or its header is
                        // null.
                        listState = DeviceListState.UNKNOWN;
                    } else if (state.equals(Absent.MISSING)) {
                        listState = DeviceListState.UNKNOWN;
                    } else if (state.equals(Absent.EMPTY) || state.equals(Absent.UNKNOWN)) {
                        listState = DeviceListState.CURRENT;
                    } else {
                        // Any credential state other than Present or these three absent values
                        // throws.
                        throw new NoWhenBranchMatchedException();
                    }
                    return listState;
                default:
                    SessionInfo expected = (SessionInfo) arg;
                    Intrinsics.checkNotNullParameter(expected, "expected");
                    // The session's epoch must equal DeviceAuth.sessionEpoch both
                    // before registering and again before the push token is marked as sent.
                    long epoch = expected.epoch;
                    // Mode 0 of SessionActiveCheck serves as the pre-check below and, wrapped in
                    // ActionDispatcher, as the session check given to RegistrationCommitter.
                    SessionActiveCheck activeCheck = new SessionActiveCheck(expected, 0);
                    Context ctx2 = this.context;
                    Intrinsics.checkNotNullParameter(ctx2, "ctx");
                    // The epoch is compared first, so a stale session skips the active checks and
                    // everything after.
                    if (epoch == DeviceAuth.sessionEpoch && activeCheck.invoke() && expected.isActive()) {
                        SecureCredentialStore store = new SecureCredentialStore(ctx2);
                        CredentialState existing = store.loadCredentials();
                        // Registration runs only when the store holds no Present credentials and
                        // does not report MISSING, so an existing device is never registered twice
                        // here.
                        if (!(existing instanceof Present) && !existing.equals(Absent.MISSING)) {
                            CookieState cookieState = SessionHelper.getSessionCookie();
                            if (cookieState instanceof CookieHeader) {
                                String ownerId = ((CookieHeader) cookieState).header;
                                // The cookie header must be non-null and equal expected.cookie;
                                // it is then used as the owner for every request below.
                                if (ownerId != null && ownerId.equals(expected.cookie)) {
                                    // The token read here is both sent in the payload, if
                                    // non-null, and later compared against Prefs before it is
                                    // marked sent.
                                    String pushToken = Prefs.get("pushToken");
                                    // The name is manufacturer and model joined by a space,
                                    // trimmed and cut to 60 characters; a 70-character result
                                    // keeps its first 60.
                                    String deviceName = StringsKt.take(
                                            StringsKt.trim((CharSequence) (Build.MANUFACTURER + " " + Build.MODEL)).toString(), 60);
                                    JSONObject payload = new JSONObject().put("platform", "android").put("name", deviceName).put("appVersion", "1.0.1");
                                    if (pushToken != null) {
                                        payload.put("pushToken", pushToken);
                                    }
                                    try {
                                        OkHttpClient client = SessionHelper.getClient();
                                        Request request = SessionHelper.buildRequest("/api/devices", "POST", payload.toString(), ownerId);
                                        // As in kind 0, a null client throws here, but this kind's
                                        // outer catch swallows it and Unit is returned.
                                        client.getClass();
                                        Response response = client.newCall(request).execute();
                                        try {
                                            // The body is read into a string once because both the
                                            // credential parse and the orphan-id parse below need
                                            // it.
                                            String body = response.body() == null ? null : response.body().string();
                                            DeviceCredentials created = null;
                                            try {
                                                // Only a 201 reply whose deviceId and deviceSecret
                                                // are both non-empty strings produces DeviceCredentials.
                                                // Parse errors leave created null.
                                                if (response.code() == 201 && body != null) {
                                                    JSONObject responseJson = new JSONObject(body);
                                                    Object idValue = responseJson.opt("deviceId");
                                                    // opt returns non-String values such as numbers as
                                                    // they are, so they count as missing rather than
                                                    // being converted.
                                                    String newDeviceId = idValue instanceof String ? (String) idValue : null;
                                                    if (newDeviceId != null) {
                                                        Object secretValue = responseJson.opt("deviceSecret");
                                                        String deviceSecret = secretValue instanceof String ? (String) secretValue : null;
                                                        if (deviceSecret != null) {
                                                            // An empty id or secret counts as missing, e.g.
                                                            // deviceSecret "" with a valid deviceId leaves
                                                            // created null.
                                                            created = (newDeviceId.length() == 0 || deviceSecret.length() == 0) ? null : new DeviceCredentials(newDeviceId, deviceSecret);
                                                        }
                                                    }
                                                }
                                            } catch (Exception parseError) {
                                            }
                                            if (created == null) {
                                                // A device was created but its credentials are unusable: remove it again.
                                                if (response.code() == 201) {
                                                    String orphanId;
                                                    try {
                                                        // The body is parsed again on its own so the id can
                                                        // still be found when the secret was missing or
                                                        // empty; a null body becomes "{}", which yields no
                                                        // id.
                                                        JSONObject fallbackJson = new JSONObject(body == null ? "{}" : body);
                                                        Object orphanValue = fallbackJson.opt("deviceId");
                                                        orphanId = orphanValue instanceof String ? (String) orphanValue : null;
                                                    } catch (Exception parseError) {
                                                        orphanId = null;
                                                    }
                                                    // Without a non-empty id there is nothing to
                                                    // address, so no DELETE is sent.
                                                    if (orphanId != null && orphanId.length() != 0) {
                                                        try {
                                                            OkHttpClient deleteClient = SessionHelper.getClient();
                                                            Regex fileNameChars = FileNames.invalidFileNameChars;
                                                            // The id is percent-encoded for use as a path
                                                            // segment and the DELETE carries the same owner as
                                                            // the POST; its response is closed unread and an
                                                            // IOException is ignored.
                                                            Request deleteRequest = SessionHelper.buildRequest("/api/devices/".concat(FileNames.percentEncode(orphanId)), "DELETE", null, ownerId);
                                                            deleteClient.getClass();
                                                            deleteClient.newCall(deleteRequest).execute().close();
                                                        } catch (IOException deleteError) {
                                                        }
                                                    }
                                                }
                                            } else {
                                                CredentialWriter writer = new CredentialWriter(store);
                                                TaskCallable storeStep = new TaskCallable(1, store);
                                                SessionTask writeStep = new SessionTask(1, writer);
                                                DefaultValueSupplier defaults = new DefaultValueSupplier(1);
                                                ValueMapper callback = new ValueMapper(0);
                                                ActionDispatcher sessionCheck = new ActionDispatcher(activeCheck, 1, expected);
                                                TaskCallable clearStep = new TaskCallable(2, writer);
                                                // The committer receives store and writer steps, a
                                                // DefaultValueSupplier, ValueMapper kind 0 which
                                                // logs in with the new credentials, the session
                                                // check and a second writer step; only a true result
                                                // from commit allows the push token to be recorded.
                                                RegistrationCommitter registration = new RegistrationCommitter(storeStep, writeStep, defaults, callback, sessionCheck, clearStep);
                                                // Prefs is re-read so a token replaced while the
                                                // request ran is not marked sent, and the epoch is
                                                // compared again because the session may have
                                                // changed during commit.
                                                if (registration.commit(epoch, ownerId, created) && pushToken != null
                                                        && Intrinsics.areEqual(Prefs.get("pushToken"), pushToken)
                                                        && epoch == DeviceAuth.sessionEpoch) {
                                                    Prefs.put("pushTokenSent", pushToken);
                                                }
                                            }
                                        } catch (Throwable e) {
                                            // As in kind 0, the response is closed before the
                                            // throwable is rethrown, and the catch below then
                                            // drops it if it is an Exception.
                                            CloseableKt.closeFinally(response, e);
                                            throw e;
                                        }
                                        CloseableKt.closeFinally(response, null);
                                    } catch (Exception requestError) {
                                    }
                                }
                            }
                        }
                    }
                    // Every path of this kind ends with Unit, whether registration happened, was
                    // skipped or failed.
                    break;
            }
            return Unit.INSTANCE;
        } catch (Throwable undeclared) {
            // Every throwable from either kind leaves invoke as it was, including the
            // NoWhenBranchMatchedException above; rethrowUnchecked throws itself, so the throw on
            // its result is never reached.
            throw rethrowUnchecked(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
