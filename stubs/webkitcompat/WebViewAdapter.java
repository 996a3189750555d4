/**
 * Stand-in for AndroidX webkit's WebViewGlueCommunicator factory: hands out the stand-in provider
 * of a WebView, the same one for the same view, so its listener and scripts live together.
 */
package webkitcompat;

import android.webkit.WebView;

import java.util.Map;
import java.util.WeakHashMap;

public final class WebViewAdapter {
    public static final WebViewAdapter factory = new WebViewAdapter();

    private final Map<WebView, StandInProvider> providers = new WeakHashMap<>();

    private WebViewAdapter() {
    }

    public synchronized StandInProvider createWebView(WebView view) {
        StandInProvider provider = providers.get(view);
        if (provider == null) {
            provider = new StandInProvider(view);
            providers.put(view, provider);
        }
        return provider;
    }
}
