/*
 * Covers MainActivity from launch to recovery: which URL loads first, the deep-link whitelist,
 * link handling inside and outside the app, session restore at the login page, error and crash
 * recovery, and the WebView update screen. Host drives the activity through scripted lines and
 * returns log lines such as load, link and intent records, which the tests match exactly or by
 * prefix. Some tests read activity state such as pageGate, navigationQueue, readyForIntent and
 * pendingUrl to check ordering. registered() gives a signed-in host whose device credential is
 * stored, which logout and restore need.
 */
package com.valtenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.sync.Absent;
import app.sync.DeviceAuth;
import app.sync.Present;
import app.sync.SecureCredentialStore;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import start.HostTest;
import webfeatures.FeatureSupport;
import webkitcompat.StandInProvider;
import webkitcompat.WebViewAdapter;

/** Start, deep links, link policy, session restore and page errors, with their rules. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends HostTest {
    static int users;

    static Intent path(String p) {
        // Deep links are tested through the rb_url extra, a path relative to base.
        return new Intent().putExtra("rb_url", p);
    }

    static StandInProvider provider(WebView v) {
        return WebViewAdapter.factory.createWebView(v);
    }

    static boolean has(List<String> out, String prefix) {
        return out.stream().anyMatch(l -> l.startsWith(prefix));
    }

    /** Signs a fresh user in and lets a checked navigation register this phone. */
    static Host registered() throws Throwable {
        // The name mixes nanoTime with a counter, so repeated calls sign in distinct users.
        Host host = registered("ms" + System.nanoTime() % 100000 + "u" + users++);
        // Present shows the store holds this device's credential after registration.
        assertTrue(new SecureCredentialStore(host.app).loadCredentials() instanceof Present);
        return host;
    }

    @Test
    public void startLoadsTheIntentTargetInTheBridgedWebView() {
        Host host = Host.launch(path("/b/7"));
        MainActivity a = host.activity;
        // keepSplash starts true and is cleared once six seconds of main-looper time have passed
        // below.
        assertTrue(a.keepSplash);
        List<String> out = host.report();
        // Every load carries the X-RB-App header, and the user agent ends in RBApp/2.
        assertTrue(out.toString(), out.contains("load " + base + "/b/7 {X-RB-App=android/2}"));
        WebSettings s = a.webView.getSettings();
        assertTrue(s.getUserAgentString().endsWith(" RBApp/2"));
        assertFalse(s.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        // Both the RBNative listener and the injected script are limited to the base origin.
        StandInProvider p = provider(a.webView);
        assertEquals("RBNative", p.listeners.get(0).name);
        assertEquals(List.of(base), p.listeners.get(0).rules);
        assertEquals(List.of(base), p.scripts.get(0).rules);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(a.keepSplash);
    }

    @Test
    public void deepLinksOnlyForWhitelistedInternalPaths() throws Throwable {
        Host host = Host.launch(null);
        host.report();
        // Query and fragment are kept; /admin and other origins load nothing.
        assertTrue(host.act("open-path /b/42?x=1#top").contains("load " + base + "/b/42?x=1#top {X-RB-App=android/2}"));
        assertTrue(host.act("open " + base + "/invite/abc").contains("load " + base + "/invite/abc {X-RB-App=android/2}"));
        assertEquals(List.of(), host.act("open-path /admin"));
        assertEquals(List.of(), host.act("open https://other.example/home"));
    }

    @Test
    public void linkPolicy() throws Throwable {
        Host host = registered();
        assertTrue(host.act("load " + base + "/account").contains("link -> " + base + "/account"));
        // Links to other origins leave the app through a VIEW intent.
        assertTrue(has(host.act("load https://other.example/x"), "intent out of the app: android.intent.action.VIEW https://other.example/x"));
        long epoch = DeviceAuth.sessionEpoch;
        List<String> out = host.act("load " + base + "/logout");
        assertTrue(out.toString(), out.contains("load " + base + "/logout {X-RB-App=android/2}"));
        // Logout forgets the device and its cookie, and starts a new session epoch.
        assertEquals(Absent.EMPTY, new SecureCredentialStore(host.app).loadCredentials());
        assertNull(CookieManager.getInstance().getCookie(base));
        assertEquals(epoch + 1, DeviceAuth.sessionEpoch);
    }

    @Test
    public void loginPageRestoresTheSessionWithTheStoredDevice() throws Throwable {
        Host host = registered();
        List<String> out = host.act("load " + base + "/login");
        // The login page triggers a device-session POST and then loads /home in its place.
        assertTrue(out.toString(), has(out, "server: POST /api/devices/session -> 200"));
        assertTrue(out.toString(), out.contains("load " + base + "/home {X-RB-App=android/2}"));
    }

    @Test
    public void pageErrorShowsRetryAndCrashRebuildsTheWebView() throws Throwable {
        Host host = Host.launch(path("/home"));
        host.report();
        MainActivity a = host.activity;
        assertTrue(has(host.act("error"), "status view: Page could not be loaded"));
        // tap 1 is the status view's retry, which reloads the failed page.
        assertTrue(host.act("tap 1").contains("load " + base + "/home {X-RB-App=android/2}"));
        WebView old = a.webView;
        List<String> out = host.act("crash");
        assertTrue(shadowOf(old).wasDestroyCalled());
        // The crashed WebView is destroyed and its epoch scripts removed; the new one registers
        // exactly one listener.
        assertTrue(provider(old).scripts.stream().filter(s -> s.script.contains("var epoch")).allMatch(s -> s.removed));
        assertTrue(out.toString(), out.contains("load " + base + "/home {X-RB-App=android/2}"));
        assertEquals(1, provider(a.webView).listeners.size());
    }

    @Test
    public void firstPageIsSavedStateElseIntentTarget() throws Exception {
        Bundle saved = new Bundle();
        saved.putString("rb_url_state", base + "/account");
        // The saved instance state wins over the intent's /b/9.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, path("/b/9")).setup(saved).get();
        // Polls up to 3000 times, 10 ms apart, until the start is ready.
        for (int i = 0; i < 3000 && !a.readyForIntent; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(base + "/account", a.currentUrl);
    }

    @Test
    public void withoutWebViewFeaturesTheMessageButtonOpensTheStore() throws Throwable {
        // Without the document-start-script feature, start shows the update screen and creates no
        // WebView.
        FeatureSupport.supported.remove("DOCUMENT_START_SCRIPT");
        Host host = Host.launch(null);
        assertTrue(host.report().contains("status view: WebView update required | This app needs a newer version"
                + " of Android System WebView. Update it, then open the app again. | [Update WebView]"));
        assertNull(host.activity.webView);
        String market = "market://details?id=com.google.android.webview";
        assertTrue(has(host.act("tap 1"), "intent out of the app: android.intent.action.VIEW " + market));
        // No store app: the store's web page.
        String web = "https://play.google.com/store/apps/details?id=com.google.android.webview";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        // With checkActivities on, the market link no longer resolves and the browser entry for
        // the web URL does.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(host.app).checkActivities(true);
        assertTrue(has(host.act("tap 1"), "intent out of the app: android.intent.action.VIEW " + web));
    }

    @Test
    public void deepLinkPathWhitelist() {
        // Accepted: exactly /home, /account, /, /login, /invite, /invite/ with a segment, and /b/
        // with a segment plus query or fragment; rejected: other paths, longer names or extra
        // segments, bare /b, spaces, and no leading slash.
        for (String p : new String[]{"/home", "/account", "/", "/login", "/b/1?x=2#y", "/invite", "/invite/abc"}) {
            assertEquals(base + p, MainActivity.extractIntentUrl(path(p)));
        }
        for (String p : new String[]{"/admin", "/homes", "/home/x", "/b", "/b/1 x", "home"}) {
            assertNull(p, MainActivity.extractIntentUrl(path(p)));
        }
        assertEquals(base + "/b/2?q#t", MainActivity.extractIntentUrl(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/b/2?q#t"))));
        // The extra wins even when rejected; links must be VIEW intents to the base origin.
        assertNull(MainActivity.extractIntentUrl(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/home")).putExtra("rb_url", "/admin")));
        assertNull(MainActivity.extractIntentUrl(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/admin"))));
        assertNull(MainActivity.extractIntentUrl(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/home"))));
        assertNull(MainActivity.extractIntentUrl(new Intent(Intent.ACTION_SEND, Uri.parse(base + "/home"))));
    }

    @Test
    public void linkBeforeReadyIsKeptAndLoadedOnceReady() throws Throwable {
        Host host;
        synchronized (SecureCredentialStore.lock) { // holds the start at its credential read
            host = Host.launch(null);
            // A new intent before ready is kept in pendingUrl and loaded once the lock is
            // released.
            host.controller.newIntent(path("/b/5"));
            assertFalse(host.activity.readyForIntent);
            assertEquals(base + "/b/5", host.activity.pendingUrl);
        }
        List<String> out = host.report();
        assertTrue(out.toString(), out.contains("load " + base + "/b/5 {X-RB-App=android/2}"));
    }

    @Test
    public void restoreQueueRunsOnlyTheNewestWaitingNavigation() throws Throwable {
        Host host = registered();
        CookieManager.getInstance().removeAllCookies(null); // the session is gone: a restore signs in
        MainActivity a = host.activity;
        AtomicLong gen = (AtomicLong) a.pageGate.first;
        long g = gen.get();
        // None of the first three leaves a navigation current; the second names a session epoch
        // other than the current one and the third an older page generation.
        a.handleNavigation(base + "/login", g, null);
        a.handleNavigation(base + "/b/0", g, DeviceAuth.sessionEpoch + 1);
        a.handleNavigation(base + "/b/0", g - 1, null);
        assertNull(a.navigationQueue.current);
        // /b/1 starts a restore; after the generation moves on, /b/2 and /b/3 queue and only the
        // newest stays pending.
        a.handleNavigation(base + "/b/1", g, null);
        long g2 = gen.incrementAndGet(); // a newer page: the running restore goes stale
        a.handleNavigation(base + "/b/2", g2, null);
        a.handleNavigation(base + "/b/3", g2, null);
        assertEquals(base + "/b/1", a.navigationQueue.current.url);
        assertEquals(base + "/b/3", a.navigationQueue.pending.url);
        // Once settled, only /b/3 loads; the stale /b/1 and the replaced /b/2 never do, and the
        // queue ends empty.
        List<String> out = host.report();
        assertTrue(out.toString(), out.contains("load " + base + "/b/3 {X-RB-App=android/2}"));
        assertFalse(out.toString(), has(out, "load " + base + "/b/1") || has(out, "load " + base + "/b/2"));
        assertNull(a.navigationQueue.current);
        assertNull(a.navigationQueue.pending);
    }
}
