package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtenex.app.MainActivity;
import com.valtenex.app.R;

import java.util.concurrent.atomic.AtomicLong;

import base.ValuePair;
import checks.Checks;
import core.LoginThrottle;
import coroutines.Coroutines;
import errors.UnmatchedBranchException;
import scope.AppScope;
import tasks.ViewRunnable;
import urls.UrlMatcher;

/**
 * Each callback checks that the WebView is the activity's current one, so events from a replaced
 * WebView are ignored.
 */
public final class BrowserWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public BrowserWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        Long nextId;
        MainActivity mainActivity = this.activity;
        ChallengeManager tracker = mainActivity.webViewTracker;
        WebView webView2 = mainActivity.webView;
        // Marking stale and bumping the generation happen under the tracker lock. Only the current
        // WebView advances the generation.
        synchronized (tracker) {
            if (!ChallengeManager.sameRef(webView, webView2)) {
                nextId = null;
            } else {
                tracker.markStale();
                nextId = ((AtomicLong) tracker.generation.value).incrementAndGet();
            }
        }
        if (nextId != null) {
            MainActivity mainActivity2 = this.activity;
            mainActivity2.started = false;
            mainActivity2.bindings.count++;
            mainActivity2.bindings.pending = null;
            DispatchResult result = DispatchResult.FALLBACK;
            AppScope appScope = Prefs.appScope;
            Prefs.lastResult = result;
            mainActivity2.cancelPendingCallbacks();
            Prefs.debugMode = false;
            // True when the URL matches the /login path. Login pages never become lastInternalUrl
            // and keep backState.
            boolean z2 = str != null && UrlMatcher.matchesPath(str, "/login");
            if (z2) {
                this.activity.loginSeen = true;
            }
            if (str != null && !z2 && UrlMatcher.classify(str, AppUrls.baseUrl) == UrlPolicy.INTERNAL) {
                this.activity.lastInternalUrl = str;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (!z2) {
                this.activity.backState = null;
            }
            // The assignment rebinds mainActivity2 to the same activity. A login page seen while
            // finishing only records the URL and the current navigation state, then returns
            // without handling the login again.
            if (z2 && (mainActivity2 = this.activity).finishing) {
                Checks.notNull(str);
                Object obj = ((AtomicLong) this.activity.navigationState.value).get();
                mainActivity2.backState = new ValuePair(str, (Long) obj);
                return;
            }
            if (z2) {
                boolean z3 = this.activity.pageLoaded;
                Checks.notNull(str);
                MainActivity mainActivity3 = this.activity;
                // The gap is measured with elapsedRealtime, so wall-clock changes do not affect
                // it. The finishing flag, pendingId and lastTime are set before the task starts,
                // so a re-entrant page start sees the new state.
                if (LoginThrottle.shouldHandleLogin(z3, str, mainActivity3.finishing, elapsedRealtime - mainActivity3.lastTime)) {
                    mainActivity3.finishing = true;
                    mainActivity3.pendingId = ((AtomicLong) mainActivity3.navigationState.value).get();
                    mainActivity3.lastTime = elapsedRealtime;
                    MainActivity.runNavigationTask(mainActivity3, str);
                }
            }
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        MainActivity mainActivity = this.activity;
        ChallengeManager tracker = mainActivity.webViewTracker;
        WebView webView2 = mainActivity.webView;
        tracker.getClass();
        if (!ChallengeManager.sameRef(webView, webView2)) return;
        // Only main-frame failures show the error view. Subresource errors are ignored.
        if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
            this.activity.started = true;
            AppScope appScope = Prefs.appScope;
            Prefs.debugMode = false;
            MainActivity mainActivity2 = this.activity;
            mainActivity2.getClass();
            Prefs.debugMode = false;
            MessageView statusView = mainActivity2.statusView;
            // The status view must be initialised before a main-frame error arrives, otherwise
            // this throws.
            if (statusView == null) {
                Checks.uninitialized("status");
                throw null;
            }
            String string = mainActivity2.getString(R.string.error_webview_not_installed_title);
            Checks.notNullValue(string, "getString(...)");
            String string2 = mainActivity2.getString(R.string.error_webview_not_installed_body);
            Checks.notNullValue(string2, "getString(...)");
            statusView.show(string, string2, mainActivity2.getString(R.string.error_action_open_play_store), new WebViewInstallAction(mainActivity2, 1));
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        MainActivity mainActivity = this.activity;
        ChallengeManager tracker = mainActivity.webViewTracker;
        WebView webView2 = mainActivity.webView;
        tracker.getClass();
        // Returning true tells the WebView the crash was handled, so the app keeps running. The
        // recovery is posted to the main handler, and true is returned even for a non-current
        // WebView.
        if (ChallengeManager.sameRef(webView, webView2)) mainActivity.mainHandler.post(new ViewRunnable(webView, 3, mainActivity));
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url;
        String uri = (webResourceRequest == null || (url = webResourceRequest.getUrl()) == null) ? null : url.toString();
        WebView webView2 = this.activity.webView;
        boolean isMainFrame = webResourceRequest != null && webResourceRequest.isForMainFrame();
        String str = AppUrls.baseUrl;
        Checks.notNullParam(str, "baseOrigin");
        UrlAction policy;
        // Requests from another WebView are ignored. Subframes and requests without a URL load
        // normally. Main-frame URLs are classified by origin.
        if (webView == null || webView != webView2) {
            policy = UrlAction.IGNORE;
        } else if (!isMainFrame || uri == null) {
            policy = UrlAction.LOAD;
        } else {
            // Ordinals 0, 1 and 2 map to internal (or logout), external and blocked. Reordering
            // UrlPolicy changes this mapping, and any other ordinal throws.
            int origin = UrlMatcher.classify(uri, str).ordinal();
            if (origin == 0) policy = UrlMatcher.matchesPath(uri, "/logout") ? UrlAction.LOGOUT : UrlAction.INTERNAL;
            else if (origin == 1) policy = UrlAction.EXTERNAL;
            else if (origin == 2) policy = UrlAction.BLOCK;
            else throw new UnmatchedBranchException();
        }
        // dispatch follows UrlAction's declaration order
        switch (policy.ordinal()) {
            // Returning true cancels the WebView's own load. Returning false lets it proceed.
            case 0:
            case 2:
                return true;
            case 1:
            case 4:
                return false;
            case 3:
                MainActivity mainActivity2 = this.activity;
                Checks.notNull(uri);
                mainActivity2.openExternalUrl(uri);
                return true;
            // The session epoch and navigation counter are read at click time and passed to the
            // coroutine. The WebView load itself is cancelled.
            case 5:
                MainActivity mainActivity = this.activity;
                Checks.notNull(uri);
                Context applicationContext = mainActivity.getApplicationContext();
                long longValue = DeviceAuth.sessionEpoch;
                long longValue2 = ((AtomicLong) mainActivity.navigationState.value).get();
                Coroutines.launch(androidx.lifecycle.P_2.e(mainActivity), null, null, new SignOutCoroutine2(mainActivity, longValue2, longValue, uri, applicationContext, null), 3);
                return true;
            default:
                throw new UnmatchedBranchException();
        }
    }
}
