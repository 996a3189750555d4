/*
 * Backs android.webkit.CookieManager with one Store per Robolectric application, and keeps that
 * Store's cookies in the JDK's in-memory CookieStore. setCookie files each parsed cookie under the
 * page URI. getCookie reads back whatever that store matches for a URI, so expiry and replacement
 * follow the JDK store's rules. Every method that touches the jar is synchronized on the Store.
 */
package start;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;

/**
 * The host WebView's cookie store. Robolectric's keeps a cookie that a Set-Cookie expires
 * (Max-Age=0 or a past Expires) and ignores Max-Age; this one drops and ages cookies as the WebView
 * does, through the JDK's cookie store.
 */
@Implements(CookieManager.class)
public class HostCookies extends ShadowCookieManager {
    private static Store store;
    /**
     * Compared by identity with the current application. getInstance is synchronized, so store and
     * storeApp always change together.
     */
    private static Object storeApp;

    /** One store per application, so each test starts without cookies, as Robolectric's own store does. */
    @Implementation
    protected static synchronized CookieManager getInstance() {
        if (store == null || storeApp != RuntimeEnvironment.getApplication()) {
            store = new Store();
            storeApp = RuntimeEnvironment.getApplication();
        }
        return store;
    }

    static final class Store extends RoboCookieManager {
        private final CookieStore jar = new java.net.CookieManager().getCookieStore();

        @Override
        public synchronized void setCookie(String url, String value) {
            try {
                // The prefix makes HttpCookie read the value as a Set-Cookie line, which gives a
                // single cookie. A malformed value or URL throws IllegalArgumentException, which
                // is caught below, so nothing is stored.
                for (HttpCookie c : HttpCookie.parse("Set-Cookie: " + value)) {
                    // A cookie without Path gets "/". It is then sent anywhere on the host, and a
                    // later cookie of the same name without Path equals it and replaces it.
                    if (c.getPath() == null) c.setPath("/");
                    jar.add(URI.create(url), c);
                }
            } catch (RuntimeException ignored) {
                // not a cookie the WebView would take
            }
        }

        @Override
        public synchronized String getCookie(String url) {
            List<String> pairs = new ArrayList<>();
            try {
                for (HttpCookie c : jar.get(URI.create(url))) pairs.add(c.getName() + "=" + c.getValue());
            } catch (RuntimeException ignored) {
                // no cookies for a URL without a host
            }
            // When nothing matches, the result is null rather than an empty string. Cookies a=1
            // and b=2 give "a=1; b=2".
            return pairs.isEmpty() ? null : String.join("; ", pairs);
        }

        @Override
        public String getCookie(String url, boolean privateBrowsing) {
            return getCookie(url);
        }

        @Override
        public synchronized boolean hasCookies() {
            return !jar.getCookies().isEmpty();
        }

        @Override
        public synchronized void removeAllCookies(ValueCallback<Boolean> callback) {
            boolean had = jar.removeAll();
            if (callback != null) callback.onReceiveValue(had);
        }

        @Override
        public void removeAllCookie() {
            removeAllCookies(null);
        }
    }
}
