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
        ChallengeManager tracker = mainActivity.documentChallenges;
        WebView webView2 = mainActivity.webView;
        // Marking stale and bumping the generation happen under the tracker lock. Only the current
        // WebView advances the generation.
        synchronized (tracker) {
            if (!ChallengeManager.sameRef(webView, webView2)) {
                nextId = null;
            } else {
                tracker.markStale();
                nextId = ((AtomicLong) tracker.pageGate.first).incrementAndGet();
            }
        }
        if (nextId != null) {
            MainActivity mainActivity2 = this.activity;
            mainActivity2.mainFrameErrorShown = false;
            mainActivity2.bindings.count++;
            mainActivity2.bindings.pending = null;
            DispatchResult result = DispatchResult.FALLBACK;
            CoroutineScope appScope = Prefs.appScope;
            Prefs.lastResult = result;
            mainActivity2.cancelPendingCallbacks();
            Prefs.debugMode = false;
            // True when the URL matches the /login path. Login pages never become lastInternalUrl
            // and keep loginPageDuringRestore.
            boolean z2 = str != null && UrlUtils.hasPath(str, "/login");
            if (z2) {
                this.activity.loginSeen = true;
            }
            if (str != null && !z2 && UrlUtils.classify(str, AppUrls.baseUrl) == UrlPolicy.INTERNAL) {
                this.activity.lastInternalUrl = str;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (!z2) {
                this.activity.loginPageDuringRestore = null;
            }
            // The assignment rebinds mainActivity2 to the same activity. A login page seen while a
            // login restore runs only records the URL and the current navigation state, then returns
            // without handling the login again.
            if (z2 && (mainActivity2 = this.activity).loginRestoreRunning) {
                Intrinsics.checkNotNull(str);
                Object obj = ((AtomicLong) this.activity.pageGate.first).get();
                mainActivity2.loginPageDuringRestore = new Pair(str, (Long) obj);
                return;
            }
            if (z2) {
                boolean z3 = this.activity.pageLoaded;
                Intrinsics.checkNotNull(str);
                MainActivity mainActivity3 = this.activity;
                // The gap is measured with elapsedRealtime, so wall-clock changes do not affect
                // it. loginRestoreRunning, loginPageGen and lastLoginRestoreAt are set before the
                // task starts, so a re-entrant page start sees the new state.
                if (LoginThrottle.shouldHandleLogin(z3, str, mainActivity3.loginRestoreRunning, elapsedRealtime - mainActivity3.lastLoginRestoreAt)) {
                    mainActivity3.loginRestoreRunning = true;
                    mainActivity3.loginPageGen = ((AtomicLong) mainActivity3.pageGate.first).get();
                    mainActivity3.lastLoginRestoreAt = elapsedRealtime;
                    MainActivity.startLoginRestore(mainActivity3, str);
                }
            }
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        MainActivity mainActivity = this.activity;
        ChallengeManager tracker = mainActivity.documentChallenges;
        WebView webView2 = mainActivity.webView;
        tracker.getClass();
        if (!ChallengeManager.sameRef(webView, webView2)) return;
        // Only main-frame failures show the error view. Subresource errors are ignored.
        if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
            this.activity.mainFrameErrorShown = true;
            CoroutineScope appScope = Prefs.appScope;
            Prefs.debugMode = false;
            MainActivity mainActivity2 = this.activity;
            mainActivity2.getClass();
            Prefs.debugMode = false;
            MessageView statusView = mainActivity2.statusView;
            // The status view must be initialised before a main-frame error arrives, otherwise
            // this throws.
            if (statusView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
            String string = mainActivity2.getString(R.string.error_webview_not_installed_title);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            String string2 = mainActivity2.getString(R.string.error_webview_not_installed_body);
            Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
            statusView.show(string, string2, mainActivity2.getString(R.string.error_action_open_play_store), new MessageButtonAction(mainActivity2, 1));
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        MainActivity mainActivity = this.activity;
        ChallengeManager tracker = mainActivity.documentChallenges;
        WebView webView2 = mainActivity.webView;
        tracker.getClass();
        // Returning true tells the WebView the crash was handled, so the app keeps running. The
        // recovery is posted to the main handler, and true is returned even for a non-current
        // WebView.
        if (ChallengeManager.sameRef(webView, webView2)) mainActivity.mainHandler.post(new WebViewRebuildTask(webView, 3, mainActivity));
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url;
        String uri = (webResourceRequest == null || (url = webResourceRequest.getUrl()) == null) ? null : url.toString();
        WebView webView2 = this.activity.webView;
        boolean isMainFrame = webResourceRequest != null && webResourceRequest.isForMainFrame();
        String str = AppUrls.baseUrl;
        Intrinsics.checkNotNullParameter(str, "baseOrigin");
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
            int origin = UrlUtils.classify(uri, str).ordinal();
            if (origin == 0) policy = UrlUtils.hasPath(uri, "/logout") ? UrlAction.LOGOUT : UrlAction.INTERNAL;
            else if (origin == 1) policy = UrlAction.EXTERNAL;
            else if (origin == 2) policy = UrlAction.BLOCK;
            else throw new NoWhenBranchMatchedException();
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
                Intrinsics.checkNotNull(uri);
                mainActivity2.openExternalUrl(uri);
                return true;
            // The session epoch and navigation counter are read at click time and passed to the
            // coroutine. The WebView load itself is cancelled.
            case 5:
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNull(uri);
                Context applicationContext = mainActivity.getApplicationContext();
                long longValue = DeviceAuth.sessionEpoch;
                long longValue2 = ((AtomicLong) mainActivity.pageGate.first).get();
                BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SignOutCoroutine2(mainActivity, longValue2, longValue, uri, applicationContext, null));
                return true;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
