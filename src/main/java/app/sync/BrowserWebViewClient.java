/*
 * Handles WebView callbacks for the activity's main WebView and ignores those from any other
 * WebView instance, compared by reference with activity.webView. A page start bumps the page
 * generation and resets per-page state, records internal and login URLs, and may start a throttled
 * login restore. Main-frame load errors show a message in the status view. A lost render process
 * posts a rebuild task to the main handler. Link clicks are classified against AppUrls.baseUrl,
 * then loaded, dropped, opened outside, or turned into a logout coroutine.
 */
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

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import core.LoginThrottle;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import tasks.WebViewRebuildTask;
import support.UrlUtils;

public final class BrowserWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public BrowserWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        Long newGen;
        MainActivity mainActivity = this.activity;
        ChallengeManager tracker = mainActivity.documentChallenges;
        WebView current = mainActivity.webView;
        // The stale mark and the generation bump happen together under the tracker's lock. A
        // WebView that is not the current one leaves newGen null, and the rest of the callback
        // then does nothing.
        synchronized (tracker) {
            if (!ChallengeManager.sameRef(webView, current)) {
                newGen = null;
            } else {
                tracker.markStale();
                newGen = ((AtomicLong) tracker.pageGate.first).incrementAndGet();
            }
        }
        // Per-page reset: clears the main-frame error flag, counts another page on the bindings
        // and drops their pending value, records FALLBACK as the last dispatch result, cancels
        // queued callbacks and marks events as not live.
        if (newGen != null) {
            MainActivity activity = this.activity;
            activity.mainFrameErrorShown = false;
            activity.bindings.count++;
            activity.bindings.pending = null;
            DispatchResult result = DispatchResult.FALLBACK;
            CoroutineScope appScope = Prefs.appScope;
            Prefs.lastResult = result;
            activity.cancelPendingCallbacks();
            Prefs.eventsLive = false;
            // True when the URL matches the /login path. Login pages never become lastInternalUrl
            // and keep loginPageDuringRestore.
            boolean isLogin = url != null && UrlUtils.hasPath(url, "/login");
            if (isLogin) {
                this.activity.loginSeen = true;
            }
            // Only non-login URLs that classify as INTERNAL against the base URL are remembered;
            // any other page keeps the previous lastInternalUrl.
            if (url != null && !isLogin && UrlUtils.classify(url, AppUrls.baseUrl) == UrlPolicy.INTERNAL) {
                this.activity.lastInternalUrl = url;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Any non-login page discards a login page recorded during an earlier restore.
            if (!isLogin) {
                this.activity.loginPageDuringRestore = null;
            }
            // The assignment rebinds the local activity to this.activity. A login page seen while a
            // login restore runs only records the URL and the current navigation state, then returns
            // without handling the login again.
            if (isLogin && (activity = this.activity).loginRestoreRunning) {
                Intrinsics.checkNotNull(url);
                Object pageGen = ((AtomicLong) this.activity.pageGate.first).get();
                activity.loginPageDuringRestore = new Pair(url, (Long) pageGen);
                return;
            }
            if (isLogin) {
                // This is reached only when loginRestoreRunning was false at the check above, so
                // the throttle decides from the page-loaded flag, the URL and the time since the
                // last restore began.
                boolean pageLoaded = this.activity.pageLoaded;
                Intrinsics.checkNotNull(url);
                MainActivity main = this.activity;
                // The gap is measured with elapsedRealtime, so wall-clock changes do not affect
                // it. loginRestoreRunning, loginPageGen and lastLoginRestoreAt are set before the
                // task starts, so a re-entrant page start sees the new state.
                if (LoginThrottle.shouldHandleLogin(pageLoaded, url, main.loginRestoreRunning, elapsedRealtime - main.lastLoginRestoreAt)) {
                    main.loginRestoreRunning = true;
                    main.loginPageGen = ((AtomicLong) main.pageGate.first).get();
                    main.lastLoginRestoreAt = elapsedRealtime;
                    MainActivity.startLoginRestore(main, url);
                }
            }
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        // Only main-frame errors on the current WebView change anything, so a failing subresource
        // or iframe does not replace the page with the error message.
        MainActivity mainActivity = this.activity;
        ChallengeManager tracker = mainActivity.documentChallenges;
        WebView current = mainActivity.webView;
        tracker.getClass();
        if (!ChallengeManager.sameRef(webView, current)) return;
        if (request != null && request.isForMainFrame()) {
            this.activity.mainFrameErrorShown = true;
            CoroutineScope appScope = Prefs.appScope;
            Prefs.eventsLive = false;
            activity.getClass();
            Prefs.eventsLive = false;
            MessageView statusView = activity.statusView;
            // statusView must be initialised before any main-frame error arrives; otherwise this
            // throws the uninitialised-property exception naming status.
            if (statusView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
            String title = activity.getString(R.string.error_webview_not_installed_title);
            Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
            String body = activity.getString(R.string.error_webview_not_installed_body);
            Intrinsics.checkNotNullExpressionValue(body, "getString(...)");
            statusView.show(title, body, activity.getString(R.string.error_action_open_play_store), new MessageButtonAction(activity, 1));
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        // This always returns true, which by the WebViewClient contract tells the system the app
        // handled the renderer loss, so the app process keeps running. Only the current WebView
        // gets a rebuild, and that is posted to the main handler.
        MainActivity mainActivity = this.activity;
        ChallengeManager tracker = mainActivity.documentChallenges;
        WebView current = mainActivity.webView;
        tracker.getClass();
        if (ChallengeManager.sameRef(webView, current)) mainActivity.mainHandler.post(new WebViewRebuildTask(webView, 3, mainActivity));
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Uri uri;
        String url = (request == null || (uri = request.getUrl()) == null) ? null : uri.toString();
        WebView current = this.activity.webView;
        boolean isMainFrame = request != null && request.isForMainFrame();
        String baseUrl = AppUrls.baseUrl;
        Intrinsics.checkNotNullParameter(baseUrl, "baseOrigin");
        UrlAction policy;
        // A foreign or null WebView is ignored first, then subframe or URL-less navigations load
        // normally, and only main-frame navigations with a URL are classified. Example: a
        // main-frame link on the base origin with a /logout path becomes LOGOUT, and without that
        // path it becomes INTERNAL.
        if (webView == null || webView != current) {
            policy = UrlAction.IGNORE;
        } else if (!isMainFrame || url == null) {
            policy = UrlAction.LOAD;
        } else {
            int origin = UrlUtils.classify(url, baseUrl).ordinal();
            if (origin == 0) policy = UrlUtils.hasPath(url, "/logout") ? UrlAction.LOGOUT : UrlAction.INTERNAL;
            else if (origin == 1) policy = UrlAction.EXTERNAL;
            else if (origin == 2) policy = UrlAction.BLOCK;
            else throw new NoWhenBranchMatchedException();
        }
        // dispatch follows UrlAction's declaration order
        switch (policy.ordinal()) {
            // Returning true keeps the WebView from loading the URL and false lets it load, so
            // cases 0 and 2 drop the navigation and cases 1 and 4 let it through.
            case 0:
            case 2:
                return true;
            case 1:
            case 4:
                return false;
            case 3:
                Intrinsics.checkNotNull(url);
                activity.openExternalUrl(url);
                return true;
            case 5:
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNull(url);
                Context applicationContext = mainActivity.getApplicationContext();
                // The session epoch and page generation are captured at click time and passed to
                // LogoutFlow. It runs on the activity's lifecycle scope, so it is cancelled with
                // the activity, while the click returns true at once.
                long epoch = DeviceAuth.sessionEpoch;
                long pageGen = ((AtomicLong) mainActivity.pageGate.first).get();
                BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LogoutFlow(mainActivity, pageGen, epoch, url, applicationContext, null));
                return true;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
