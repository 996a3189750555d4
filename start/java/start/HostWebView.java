/*
 * Shadows WebView so that each loadUrl does two things: it keeps Robolectric's own bookkeeping
 * through the super call, and it hands the view, URL and headers to Host.onAppLoad. canGoBack and
 * goBack read only the history list, whose last entry is the current document, not Robolectric's
 * history.
 */
package start;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView engine on top of Robolectric's ShadowWebView: every load the app asks for is
 * handed to {@link Host}, which fetches the page and runs the client callbacks, and back/forward
 * history follows the documents that were really shown.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    @RealObject
    private WebView view;
    final ArrayList<String> history = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        Host.onAppLoad(view, url, headers);
    }

    @Implementation
    @Override
    protected boolean canGoBack() {
        return history.size() > 1;
    }

    @Implementation
    @Override
    protected void goBack() {
        // With fewer than two entries there is nothing to return to, which matches canGoBack.
        if (history.size() < 2) return;
        history.remove(history.size() - 1);
        // Both the current entry and the one before it are taken out. For example, [a, b, c]
        // leaves [a], and b is handed to Host.navigate as a "back" navigation.
        String previous = history.remove(history.size() - 1);
        Host.navigate(view, previous, null, "back");
    }
}
