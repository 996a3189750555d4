/*
 * Static helpers with no state.
 */
package session;

import java.util.Collections;
import java.util.Set;

import support.UrlUtils;

/** Bridge origin rules and px-to-dp conversion of the main screen. */
public final class MainScreenRules {
    private MainScreenRules() {
    }

    /** The one allowed-origin rule of the bridge: the base URL's origin (WebView rejects rules with a path). */
    public static Set<String> originRules(String baseUrl) {
        String origin = UrlUtils.originOf(baseUrl);
        if (origin == null) throw new IllegalArgumentException("base URL is not http(s): " + baseUrl);
        // Collections.singleton is immutable, so callers cannot add rules.
        return Collections.singleton(origin);
    }

    public static int toDp(int px, float density) {
        // Math.round rounds halves up: 3 px at density 2.0 gives 1.5, then 2 dp.
        return Math.round(px / density);
    }
}
