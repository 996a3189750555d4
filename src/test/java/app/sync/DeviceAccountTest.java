/*
 * End-to-end tests of the device account against the host's test server. start signs a fresh user
 * in on the web through a server cookie, launches the app and polls with until until the phone is
 * registered. The tests then read state through three views: the stored credentials, the device id
 * inside the session cookie, and the server's request log filtered by the device header.
 */
package app.sync;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.CookieManager;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;
import start.Host;
import start.HostTest;

/** The device account: register, verify, sign in, forget (logout: MainScreenTest.linkPolicy; push token: PushTest). */
@RunWith(RobolectricTestRunner.class)
public class DeviceAccountTest extends HostTest {
    /**
     * Combined with System.nanoTime so every test gets a user name no earlier test used.
     */
    private static int users;

    /** A fresh user signed in on the web; the app start registers this phone for it. */
    static Host start(String user) {
        CookieManager.getInstance().setCookie(Host.base(), Host.server().signIn(user));
        Host host = Host.launch(null);
        // Registration is complete only when credentials are Present and the session cookie
        // carries a device id.
        until(host, () -> stored() instanceof Present && cookieDevice() != null);
        return host;
    }

    static String user() {
        return "acct" + (++users) + "x" + System.nanoTime();
    }

    static void until(Host host, BooleanSupplier done) {
        // Runs at most 20 report rounds and then asserts, so a condition that never holds fails
        // the test instead of hanging.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) host.report();
        assertTrue(done.getAsBoolean());
    }

    static CredentialState stored() {
        // A new store each time reads the persisted state rather than any cached copy.
        return new SecureCredentialStore(RuntimeEnvironment.getApplication()).loadCredentials();
    }

    static String deviceId() {
        return ((Present) stored()).credentials.deviceId;
    }

    static String cookieDevice() {
        return SessionHelper.sessionDeviceId(CookieManager.getInstance().getCookie(Host.base()));
    }

    /** How many requests the server answered, as "METHOD path status", with header X-RB-Device = device when given. */
    static int requests(String line, String device) {
        int n = 0;
        for (AppServer.LoggedRequest r : Host.server().requests()) {
            // Requests without the header are counted only when device is null.
            String sent = r.headers.containsKey("X-rb-device") ? r.headers.get("X-rb-device").get(0) : null;
            // A line looks like "GET /api/devices 200", built from method, path and status.
            if ((r.method + " " + r.path + " " + r.status).equals(line) && (device == null || device.equals(sent))) n++;
        }
        return n;
    }

    @Test
    public void startRegistersThisPhone() throws Exception {
        String user = user();
        start(user);
        assertEquals(1, Host.server().devices(user).size());
        String id = Host.server().devices(user).get(0).deviceId;
        // The raw "creds" blob decrypts to JSON whose "i" is the server's device id and whose "s"
        // is a non-empty secret that never appears in the stored blob.
        String blob = RuntimeEnvironment.getApplication().getSharedPreferences("rb_secure", 0).getString("creds", null);
        JSONObject plain = new JSONObject(new String(DeviceAuth.decryptCredential(blob), UTF_8));
        assertEquals(id, plain.getString("i"));
        assertFalse(plain.getString("s").isEmpty());
        assertFalse(blob.contains(plain.getString("s")));
        assertEquals(id, cookieDevice());
    }

    @Test
    public void listedDeviceStaysAndUnlistedOneIsForgotten() throws Throwable {
        Host host = start(user());
        String id = deviceId();
        host.act("open-path /home");
        // Opening a page triggers exactly one device list check sent with this device's header,
        // and the stored id stays the same.
        until(host, () -> requests("GET /api/devices 200", id) == 1);
        assertEquals(id, deviceId());

        Context app = RuntimeEnvironment.getApplication();
        // Per-account state is seeded here, owned by this device where ownership applies, so the
        // checks below can show that forgetting clears it.
        Prefs.put("pushTokenSent", "t");
        LoginSnapshot owner = new LoginSnapshot(0, 0, null, id);
        Prefs.browsers.registry.lastBrowser.value = "Firefox";
        Prefs.browsers.registry.lastBrowser.owner = owner;
        Prefs.browsers.registry.browserApproval.value = true;
        Prefs.browsers.registry.browserApproval.owner = owner;
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(77, new Notification.Builder(app, "account").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        long epoch = DeviceAuth.sessionEpoch;
        // Removing the device on the server makes the next list check find this device unlisted.
        Host.server().removeDevice(id);
        host.act("open-path /account");
        until(host, () -> stored() == Absent.EMPTY);
        assertNull(Prefs.get("pushTokenSent"));
        assertNull(Prefs.browsers.registry.lastBrowser.value);
        assertFalse(Prefs.browsers.registry.browserApproval.value);
        // Forgetting moves the session epoch on by exactly one.
        assertEquals(epoch + 1, DeviceAuth.sessionEpoch);
        assertEquals(0, nm.getActiveNotifications().length);
        assertNull(CookieManager.getInstance().getCookie(Host.base()));
    }

    @Test
    public void storedCredentialsSignInOnLoginPage() throws Throwable {
        Host host = start(user());
        String id = deviceId();
        // Only the web cookies go; the stored device credentials remain for the login page to use.
        CookieManager.getInstance().removeAllCookies(null);
        int logins = requests("POST /api/devices/session 200", null);
        host.act("load " + Host.base() + "/login");
        until(host, () -> id.equals(cookieDevice()));
        // Exactly one more successful session POST shows the sign-in came from the stored
        // credentials.
        assertEquals(logins + 1, requests("POST /api/devices/session 200", null));
    }
}
