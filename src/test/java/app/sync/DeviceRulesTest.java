/*
 * Tests the rules under the device account without going through the UI. SessionHelper parses
 * tokens and cookies, DeviceAuth classifies device lists, and SecureCredentialStore runs over a
 * proxied SharedPreferences whose commits can be made to fail. Registration and login outcomes run
 * against the test server, and epoch guards cover push token uploads and forgetting a device. The
 * static failCommits flag and the flaky proxy are shared between the proxy's handlers and the
 * store test. Several tests change DeviceAuth.sessionEpoch and Prefs and read them back in order.
 */
package app.sync;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import app.browser.CookieVerifier;

import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.JobKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Host;
import start.HostTest;

/** The rules under the device account: cookie and token parsing, device lists, the credential store, logins, epochs. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest extends HostTest {
    /**
     * While true, the proxied Editor.commit returns false without writing anything.
     */
    static boolean failCommits;
    static SharedPreferences flaky;

    /**
     * Builds payload and signature as unpadded base64url joined by a dot. The signature is all
     * zero bytes, so only its length matters; 32 bytes encode to 43 characters.
     */
    static String token(String payload, int signatureBytes) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        return b.encodeToString(payload.getBytes(UTF_8)) + "." + b.encodeToString(new byte[signatureBytes]);
    }

    static String claims(String extra) {
        // extra is inserted before the closing brace, so it must start with a comma.
        return "{\"u\":\"al\",\"iat\":1,\"exp\":2" + extra + "}";
    }

    @Test
    public void cookieAndTokenParsing() {
        String mine = token(claims(",\"d\":\"dev1\""), 32);
        // The token is found among other cookies in the header.
        assertEquals(mine, SessionHelper.sessionTokenFromCookieHeader("a=1; rba_session=" + mine));
        // Two rba_session cookies, an empty value and a null header all give no token.
        assertNull(SessionHelper.sessionTokenFromCookieHeader("rba_session=a.b; rba_session=c.d"));
        assertNull(SessionHelper.sessionTokenFromCookieHeader("rba_session="));
        assertNull(SessionHelper.sessionTokenFromCookieHeader(null));
        assertEquals("dev1", SessionHelper.sessionDeviceId("rba_session=" + mine));
        // A token without a "d" claim, or with a "d" containing spaces, yields no device id.
        assertNull(SessionHelper.sessionDeviceId("rba_session=" + token(claims(""), 32)));
        assertNull(SessionHelper.sessionDeviceId("rba_session=" + token(claims(",\"d\":\"no spaces\""), 32)));

        // In strict mode a 32-byte signature passes, and an integer "r" with a 32-character "j" is
        // accepted.
        assertTrue(SessionHelper.isValidSessionToken(token(claims(",\"r\":3,\"j\":\"" + "j".repeat(32) + "\""), 32), true));
        // A 31-byte signature fails only in strict mode.
        assertFalse(SessionHelper.isValidSessionToken(token(claims(""), 31), true));
        assertTrue(SessionHelper.isValidSessionToken(token(claims(""), 31), false));
        // The claims lack "exp". The cases below fail on a fractional "r", a short "j" and a third
        // dot-separated part.
        assertFalse(SessionHelper.isValidSessionToken(token("{\"u\":\"al\",\"iat\":1}", 32), true));
        assertFalse(SessionHelper.isValidSessionToken(token(claims(",\"r\":1.5"), 32), true));
        assertFalse(SessionHelper.isValidSessionToken(token(claims(",\"j\":\"short\""), 32), true));
        assertFalse(SessionHelper.isValidSessionToken(mine + ".x", false));

        // "QQ" decodes to one byte. "QR" sets bits that one byte cannot hold, a single character
        // is an impossible length, and "=" padding is refused.
        assertEquals(1, SessionHelper.decodeBase64Url("QQ").length);
        assertNull(SessionHelper.decodeBase64Url("QR"));
        assertNull(SessionHelper.decodeBase64Url("Q"));
        assertNull(SessionHelper.decodeBase64Url("QQ=="));

        String set = "rba_session=" + mine + "; Path=/; HttpOnly";
        // Only name=value of the one rba_session Set-Cookie is returned, without its attributes.
        // Two such headers, a 16-byte signature or an empty deleting value give null.
        assertEquals("rba_session=" + mine, SessionHelper.sessionCookieFromSetCookie(List.of("x=1", set)));
        assertNull(SessionHelper.sessionCookieFromSetCookie(List.of(set, set)));
        assertNull(SessionHelper.sessionCookieFromSetCookie(List.of("rba_session=" + token(claims(""), 16))));
        assertNull(SessionHelper.sessionCookieFromSetCookie(List.of("rba_session=; Max-Age=0")));
    }

    static String devices(String... entries) {
        return "{\"devices\":[" + String.join(",", entries) + "]}";
    }

    static String device(String id, boolean current) {
        return "{\"deviceId\":\"" + id + "\",\"current\":" + current
                + ",\"name\":\"n\",\"platform\":\"android\",\"appVersion\":\"1\",\"createdAt\":1,\"lastSeen\":2}";
    }

    @Test
    public void deviceListChecks() {
        // CURRENT when the list marks the given id as current; OTHER when the id is absent, even
        // from an empty list.
        assertEquals(DeviceListState.CURRENT, DeviceAuth.parseDeviceList(devices(device("b", false), device("me", true)), "me"));
        assertEquals(DeviceListState.OTHER, DeviceAuth.parseDeviceList(devices(device("b", false)), "me"));
        assertEquals(DeviceListState.OTHER, DeviceAuth.parseDeviceList(devices(), "me"));
        // Everything below is UNKNOWN: the id listed but not current, another device current,
        // duplicate ids, an empty id, a missing field, a mistyped field, no devices key, malformed
        // JSON and null.
        assertEquals(DeviceListState.UNKNOWN, DeviceAuth.parseDeviceList(devices(device("me", false)), "me"));
        assertEquals(DeviceListState.UNKNOWN, DeviceAuth.parseDeviceList(devices(device("b", true)), "me"));
        assertEquals(DeviceListState.UNKNOWN, DeviceAuth.parseDeviceList(devices(device("b", false), device("b", false)), "me"));
        assertEquals(DeviceListState.UNKNOWN, DeviceAuth.parseDeviceList(devices(device("", false)), "me"));
        assertEquals(DeviceListState.UNKNOWN, DeviceAuth.parseDeviceList(devices(device("me", true).replace("\"name\":\"n\",", "")), "me"));
        assertEquals(DeviceListState.UNKNOWN, DeviceAuth.parseDeviceList(devices(device("me", true).replace("\"lastSeen\":2", "\"lastSeen\":\"2\"")), "me"));
        assertEquals(DeviceListState.UNKNOWN, DeviceAuth.parseDeviceList("{}", "me"));
        assertEquals(DeviceListState.UNKNOWN, DeviceAuth.parseDeviceList("[", "me"));
        assertEquals(DeviceListState.UNKNOWN, DeviceAuth.parseDeviceList(null, "me"));
    }

    @Test
    public void credentialStoreStatesAndRollback() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences real = app.getSharedPreferences("rb_secure_rules", 0);
        // Every call is forwarded to real. An Editor result is wrapped again so commit can be
        // failed, and chained editor calls return the wrapper instead of the inner editor.
        flaky = (SharedPreferences) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SharedPreferences.class}, (p, m, a) -> {
            Object r = m.invoke(real, a);
            if (!(r instanceof SharedPreferences.Editor)) return r;
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SharedPreferences.Editor.class}, (q, n, b) -> {
                if (failCommits && n.getName().equals("commit")) return false;
                Object e = n.invoke(r, b);
                return e == r ? q : e;
            });
        });
        // Returning itself as the application context keeps the store on the flaky preferences.
        Context ctx = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return flaky;
            }
        };
        SecureCredentialStore store = new SecureCredentialStore(ctx);
        assertEquals(Absent.EMPTY, store.loadCredentials());
        CredentialWriter writer = new CredentialWriter(store);
        DeviceCredentials creds = new DeviceCredentials("d1", "s1");
        // A SessionTask with code 1 writes the credentials and reports true, and the store then
        // loads them back equal.
        assertEquals(true, new SessionTask(1, writer).invoke(creds));
        assertEquals(new Present(creds), store.loadCredentials());

        // A rollback the store does not confirm is kept, loads report MISSING, the next load retries it.
        failCommits = true;
        // TaskCallable with code 2 rolls the credentials back; with commits failing it reports
        // false.
        assertEquals(false, new TaskCallable(2, writer).invoke());
        assertEquals(Absent.MISSING, store.loadCredentials());
        failCommits = false;
        // Once commits work again, the next load completes the pending rollback and finds the
        // store empty.
        assertEquals(Absent.EMPTY, store.loadCredentials());

        // Unreadable blobs are deleted and load as UNKNOWN.
        String good = DeviceAuth.encryptCredential("{\"i\":\"d1\",\"s\":\"s1\"}".getBytes(UTF_8), true);
        // at is the index just after the first ':'. The character there is swapped between 'A' and
        // 'B', so the blob differs from good in exactly one position.
        int at = good.indexOf(':') + 1;
        // The cases are a non-blob string, a correctly encrypted record without "s", and a record
        // altered in one character.
        String[] unreadable = {"garbage", DeviceAuth.encryptCredential("{\"i\":\"d1\"}".getBytes(UTF_8), true),
                good.substring(0, at) + (good.charAt(at) == 'A' ? 'B' : 'A') + good.substring(at + 1)};
        for (String blob : unreadable) {
            real.edit().putString("creds", blob).commit();
            assertEquals(blob, Absent.UNKNOWN, store.loadCredentials());
            // Each unreadable blob is deleted from the real preferences as it is loaded.
            assertNull(real.getString("creds", null));
        }
    }

    @Test
    public void registrationAndSignInOutcomes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String user = "rules" + System.nanoTime();
        CookieManager.getInstance().setCookie(Host.base(), Host.server().signIn(user));
        String web = CookieManager.getInstance().getCookie(Host.base());

        // A 201 without a usable secret: the new device is deleted again, nothing is stored.
        Host.server().withholdNextSecret();
        // A registration whose 201 response carries no usable secret deletes its device on the
        // server and stores nothing.
        new DeviceSyncFunction(app, 1).invoke(new SessionInfo(web, null, DeviceAuth.sessionEpoch));
        assertTrue(Host.server().devices(user).isEmpty());
        assertEquals(Absent.EMPTY, DeviceAuth.loadState(app));

        new DeviceSyncFunction(app, 1).invoke(new SessionInfo(web, null, DeviceAuth.sessionEpoch));
        DeviceCredentials creds = ((Present) DeviceAuth.loadState(app)).credentials;
        // The same stored credentials give SessionConfirmed, a wrong secret gives SessionRejected,
        // and an unreachable server gives OfflineDevice.
        assertTrue(DeviceAuth.loginWithCredentials(creds) instanceof SessionConfirmed);
        assertEquals(new SessionRejected(creds.deviceId), DeviceAuth.loginWithCredentials(new DeviceCredentials(creds.deviceId, "wrong")));
        Host.server().setOffline(true);
        try {
            assertEquals(new OfflineDevice(creds.deviceId), DeviceAuth.loginWithCredentials(creds));
        } finally {
            // The server is put back online even if the assertion fails, so later tests are not
            // left offline.
            Host.server().setOffline(false);
        }

        // A committed registration that fails its verifying login rolls back and deletes the device.
        int[] rolledBack = {0};
        // The commit runs against stubbed steps. The stubbed verifying login returns device "x"
        // with no cookies, and the commit result is false, the rollback callback runs once and the
        // device is deleted on the server.
        RegistrationCommitter committer = new RegistrationCommitter(() -> Absent.EMPTY, c -> true, () -> new CookieVerifier(),
                c -> new SessionConfirmed(List.of(), "al", "x"), epoch -> true, () -> rolledBack[0]++);
        assertFalse(committer.commit(DeviceAuth.sessionEpoch, web, creds));
        assertEquals(1, rolledBack[0]);
        assertTrue(Host.server().devices(user).isEmpty());

        DeviceCredentials d = new DeviceCredentials("dev1", "s");
        List<String> set = List.of("rba_session=" + token(claims(",\"d\":\"dev1\""), 32) + "; Path=/");
        // A 200 counts as confirmed only with a non-blank name and a session cookie whose "d"
        // matches the credentials. A blank name, no cookie or a mismatched device gives
        // OfflineDevice, a 401 gives SessionRejected and a 503 gives OfflineDevice.
        assertEquals(new SessionConfirmed(set, "Al", "dev1"), DeviceAuth.parseLoginResponse(200, "{\"name\":\"Al\"}", set, d));
        assertEquals(new OfflineDevice("dev1"), DeviceAuth.parseLoginResponse(200, "{\"name\":\" \"}", set, d));
        assertEquals(new OfflineDevice("dev1"), DeviceAuth.parseLoginResponse(200, "{\"name\":\"Al\"}", List.of(), d));
        assertEquals(new OfflineDevice("dev2"), DeviceAuth.parseLoginResponse(200, "{\"name\":\"Al\"}", set, new DeviceCredentials("dev2", "s")));
        assertEquals(new SessionRejected("dev1"), DeviceAuth.parseLoginResponse(401, null, List.of(), d));
        assertEquals(new OfflineDevice("dev1"), DeviceAuth.parseLoginResponse(503, null, List.of(), d));
    }

    @Test
    public void epochGuards() {
        Context app = RuntimeEnvironment.getApplication();
        String user = "epochs" + System.nanoTime();
        CookieManager.getInstance().setCookie(Host.base(), Host.server().signIn(user));
        SessionInfo web = new SessionInfo(CookieManager.getInstance().getCookie(Host.base()), null, DeviceAuth.sessionEpoch);
        new DeviceSyncFunction(app, 1).invoke(web);
        String id = ((Present) DeviceAuth.loadState(app)).credentials.deviceId;

        long epoch = DeviceAuth.sessionEpoch;
        // The epoch must equal the current one and the supplier must say true.
        assertTrue(DeviceAuth.isEpochValid(epoch, () -> true));
        assertFalse(DeviceAuth.isEpochValid(epoch, () -> false));
        assertFalse(DeviceAuth.isEpochValid(epoch - 1, () -> true));
        // EpochCheck also fails once the job in its TaskCallable is cancelled.
        assertTrue(new EpochCheck(new TaskCallable(5, EmptyCoroutineContext.INSTANCE), epoch).invoke());
        assertFalse(new EpochCheck(new TaskCallable(5, EmptyCoroutineContext.INSTANCE), epoch - 1).invoke());
        kotlinx.coroutines.Job cancelled = JobKt.Job(null);
        cancelled.cancel(null);
        assertFalse(new EpochCheck(new TaskCallable(5, cancelled), epoch).invoke());

        // A push token is marked sent only by a 204 while token, epoch and caller stay as they were.
        Prefs.put("pushToken", "a");
        int[] calls = {0};
        // The token changes to "b" during this upload. The server receives "a", but the change
        // keeps pushTokenSent unset.
        DeviceAuth.uploadPushToken(app, epoch, () -> {
            if (++calls[0] == 2) Prefs.put("pushToken", "b");
            return true;
        });
        assertNull(Prefs.get("pushTokenSent"));
        assertEquals("a", Host.server().devices(user).get(0).pushToken);
        // This time the epoch moves during the upload, so "b" reaches the server but is still not
        // marked as sent.
        DeviceAuth.uploadPushToken(app, epoch, () -> {
            if (++calls[0] == 3) DeviceAuth.sessionEpoch++;
            return true;
        });
        assertNull(Prefs.get("pushTokenSent"));
        assertEquals("b", Host.server().devices(user).get(0).pushToken);
        // A stale epoch marks nothing, and only an upload at the current epoch with nothing
        // changing records "b" as sent.
        DeviceAuth.uploadPushToken(app, epoch, () -> true);
        assertNull(Prefs.get("pushTokenSent"));
        DeviceAuth.uploadPushToken(app, DeviceAuth.sessionEpoch, () -> true);
        assertEquals("b", Prefs.get("pushTokenSent"));

        // A forget runs only for the active session it expected, and moves that session to the new epoch.
        SessionInfo expected = new SessionInfo(CookieManager.getInstance().getCookie(Host.base()), id, DeviceAuth.sessionEpoch);
        // The guard passes only while the expected session is active and the epoch is current.
        ActionDispatcher guard = new ActionDispatcher(new SessionActiveCheck(expected, 0), 1, expected);
        assertEquals(true, guard.invoke(DeviceAuth.sessionEpoch));
        expected.active.set(false);
        assertEquals(false, guard.invoke(DeviceAuth.sessionEpoch));
        assertEquals(ForgetMode.NONE, DeviceAuth.resolveLogoutAction(app, expected));
        expected.active.set(true);
        // A forget for a session with a different cookie and epoch does nothing, and the
        // credentials stay stored.
        assertEquals(ForgetMode.NONE, DeviceAuth.forgetDevice(app, new SessionInfo("rba_session=other", id, 0), false));
        assertTrue(DeviceAuth.loadState(app) instanceof Present);
        // The expected session is forgotten with its cookie, its epoch moves to the new
        // sessionEpoch, and the guard then refuses the old epoch.
        assertEquals(ForgetMode.FORGET_DEVICE_AND_COOKIE, DeviceAuth.resolveLogoutAction(app, expected));
        assertEquals(DeviceAuth.sessionEpoch, expected.epoch);
        assertEquals(false, guard.invoke(epoch));
        assertEquals(Absent.EMPTY, DeviceAuth.loadState(app));

        // A web session with no stored device: the forget still completes and moves it to the new epoch.
        CookieManager.getInstance().setCookie(Host.base(), Host.server().signIn(user));
        SessionInfo webOnly = new SessionInfo(CookieManager.getInstance().getCookie(Host.base()), null, DeviceAuth.sessionEpoch);
        // With no stored device, only the web session is forgotten, and it still moves to the new
        // epoch.
        assertEquals(ForgetMode.FORGET_DEVICE, DeviceAuth.resolveLogoutAction(app, webOnly));
        assertEquals(DeviceAuth.sessionEpoch, webOnly.epoch);
    }
}
