/*
 * Replaces the activity's current WebView with a newly created one and loads the activity's
 * current URL into it, doing nothing when the given view is no longer current.
 */
package tasks;

import android.webkit.WebView;

import com.valtenex.app.MainActivity;

/** Kind 3: after a renderer crash, replaces the crashed WebView with a new one and reloads the page. */
public final class WebViewRebuildTask implements Runnable {
    public final WebView view;
    public final int kind;
    public final MainActivity activity;

    public WebViewRebuildTask(WebView view, int kind, MainActivity activity) {
        this.view = view;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity main = activity;
        // The identity check makes a stale or repeated task harmless: once one run has swapped the
        // view, main.webView differs from view and any later run returns at once.
        if (view != main.webView) return;
        // The old view is destroyed before its replacement is created and assigned, so the
        // activity never holds two live views at once.
        main.destroyWebView(view);
        main.webView = main.createWebView();
        main.loadUrl(main.currentUrl);
    }
}
