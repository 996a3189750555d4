/*
 * Drives push messaging through Host. A fresh user signs in so that the phone registers as a
 * device at the server, and then push messages and token changes are fed to the app's messaging
 * service. The first test checks that a message becomes a notification whose tap loads the page
 * named by its url. The second checks that tokens land in Prefs and on the server's device record,
 * and that a new token costs exactly one PATCH.
 */
package com.valtenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sync.FileNames;
import app.sync.Prefs;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AppServer;
import start.Host;
import start.HostTest;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends HostTest {
    /**
     * Counts registrations across tests so that each test gets a distinct user name, such as push1
     * then push2, and the server's device lists stay apart.
     */
    static int users;
    Host host;
    String user;

    /** Signs a fresh user in and opens /home, which registers this phone; returns its device. */
    private AppServer.Device register() throws Throwable {
        user = "push" + ++users;
        host = registered(user);
        return Host.server().devices(user).get(0);
    }

    @Test
    public void messageBecomesNotificationWhoseTapOpensItsPage() throws Throwable {
        String id = register().deviceId;
        List<String> out = host.act("push deviceId=" + id + " prompt=takeover url=/b/7 title=T body=B");
        assertTrue(out.toString(), out.contains("notification 20000: [takeover] T - B, tap: null to .MainActivity rb_url=/b/7"));
        out = host.act("open-notification 20000");
        assertTrue(out.toString(), out.contains("load " + Host.base() + "/b/7 {X-RB-App=android/2}"));
    }

    @Test
    public void tokenAtStartAndNewTokenAreStoredAndUploaded() throws Throwable {
        AppServer.Device device = register();
        // The token App asked for at start arrives.
        FirebaseMessaging.getInstance().setToken("start-" + user);
        // The token reaches the server off the main thread, so reports are pumped up to 20 times
        // until the server's device shows it.
        for (int i = 0; i < 20 && !("start-" + user).equals(device.pushToken); i++) host.report();
        assertEquals("start-" + user, Prefs.get("pushToken"));
        assertEquals("start-" + user, device.pushToken);
        // A new token is sent once, with one PATCH of this device, and marked sent.
        String patch = "PATCH /api/devices/" + FileNames.percentEncode(device.deviceId) + " 204";
        // Taken before the new token arrives, so the assertion at the end measures only the one
        // PATCH that the token causes.
        long patches = count(patch);
        host.act("token new-" + user);
        for (int i = 0; i < 20 && !("new-" + user).equals(Prefs.get("pushTokenSent")); i++) host.report();
        assertEquals("new-" + user, Prefs.get("pushToken"));
        assertEquals("new-" + user, device.pushToken);
        assertEquals("new-" + user, Prefs.get("pushTokenSent"));
        assertEquals(patches + 1, count(patch));
    }

    static long count(String line) {
        return Host.server().requests().stream().filter(r -> (r.method + " " + r.path + " " + r.status).equals(line)).count();
    }
}
