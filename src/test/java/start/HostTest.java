/*
 * Shared base for the app tests. startServer binds the server once and points the app at it,
 * putBackHost resets Host after each test, and registered runs the sign-in sequence that turns the
 * phone into a registered device.
 */
package start;

import android.webkit.CookieManager;

import app.sync.SessionHelper;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Base of the tests that drive the app through the host: the server stand-in starts once per run
 * (serving ./files) with the app pointed at it, and host state is put back after each test.
 */
public abstract class HostTest {
    /** The server's base URL, which is the app's base URL. */
    protected static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        base = Host.startServer(new File("files"));
    }

    @After
    public void putBackHost() {
        Host.tearDown();
    }

    /** Launches the app, signs user in on the web and opens /home, which registers this phone; returns once the WebView holds the device's cookie. */
    protected static Host registered(String user) throws Throwable {
        Host host = Host.launch(null);
        host.report();
        host.act("signin " + user);
        host.act("open-path /home");
        // Registration finishes off the main thread, so reports are pumped up to 20 times until
        // the WebView's cookie names a device.
        for (int i = 0; i < 20 && SessionHelper.sessionDeviceId(CookieManager.getInstance().getCookie(base)) == null; i++) host.report();
        return host;
    }
}
