/*
 * Robolectric tests of BrowserWebViewClient against a launched Host and its test server at base.
 * The first test reads shouldOverrideUrlLoading: false leaves the load to the WebView, while true
 * means the client handled it, by blocking it or by starting another activity with the URL. The
 * second test calls onPageStarted on login pages and checks MainActivity's restore flag, the page
 * it remembers and the restore timestamp against LoginThrottle.MIN_GAP_MS.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Host.request;

import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.valtenex.app.MainActivity;

import core.LoginThrottle;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import start.HostTest;

/** The link policy by origin and the login-page throttle. */
@RunWith(RobolectricTestRunner.class)
public class BrowserWebViewClientTest extends HostTest {

    @Test
    public void linksAreClassifiedByOrigin() {
        Host host = Host.launch(null);
        host.report();
        MainActivity a = host.activity;
        BrowserWebViewClient c = new BrowserWebViewClient(a);
        assertFalse(c.shouldOverrideUrlLoading(a.webView, request(base + "/b/1", true)));
        // With false as the second request argument, even a foreign origin is left to the WebView.
        assertFalse(c.shouldOverrideUrlLoading(a.webView, request("https://other.example/", false)));
        // A WebView other than the activity's current one is overridden even for an internal link.
        assertTrue(c.shouldOverrideUrlLoading(new WebView(a), request(base + "/b/1", true)));
        for (String blocked : new String[]{"javascript:alert(1)", "intent://x#Intent;end", "file:///etc/hosts", "ftp://x/y"}) {
            assertTrue(blocked, c.shouldOverrideUrlLoading(a.webView, request(blocked, true)));
        }
        // None of the blocked schemes started an activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        String other = base.replace("http:", "https:") + "/home";
        // A scheme change, a different host name for the same address and a different port each
        // count as external. Each is opened by a started activity whose data is the exact URL.
        for (String external : new String[]{other, base.replace("127.0.0.1", "localhost") + "/home", "http://127.0.0.1:1/home"}) {
            assertTrue(c.shouldOverrideUrlLoading(a.webView, request(external, true)));
            assertEquals(external, shadowOf(a).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void loginPageStartsAreThrottled() throws Exception {
        Host host = Host.launch(null); // the clock is still near zero: the first login page counts
        MainActivity a = host.activity;
        BrowserWebViewClient c = new BrowserWebViewClient(a);
        int seen = Host.server().requests().size();
        // While this thread holds the lock, the restore stalls at its credential read, so the
        // running flag and the remembered page can be checked before it finishes.
        synchronized (SecureCredentialStore.lock) { // keeps the restore at its credential read
            c.onPageStarted(a.webView, base + "/login", null);
            assertTrue(a.loginRestoreRunning);
            c.onPageStarted(a.webView, base + "/login?again", null); // while one runs: only remembered
            assertEquals(base + "/login?again", a.loginPageDuringRestore.getFirst());
        }
        long first = a.lastLoginRestoreAt;
        assertEquals(SystemClock.elapsedRealtime(), first);
        // The main looper is idled every 10 ms, for up to 3000 rounds, until the background
        // restore clears its flag.
        for (int i = 0; i < 3000 && a.loginRestoreRunning; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(a.loginRestoreRunning);
        // No stored device: no sign-in, the login page stays.
        assertTrue(Host.server().requests().stream().skip(seen).noneMatch(r -> r.path.startsWith("/api/devices")));
        // One millisecond short of MIN_GAP_MS a new login page does not restart the restore; one
        // more millisecond and it does, with a new timestamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LoginThrottle.MIN_GAP_MS - 1));
        c.onPageStarted(a.webView, base + "/login", null);
        assertEquals(first, a.lastLoginRestoreAt);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        c.onPageStarted(a.webView, base + "/login", null);
        assertEquals(SystemClock.elapsedRealtime(), a.lastLoginRestoreAt);
    }
}
