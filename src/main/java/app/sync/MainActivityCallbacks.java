/*
 * Serves the main activity in three roles at once: window-inset listener, activity-result callback
 * and splash-screen keep condition. Insets pad the content view and pass two bottom values to the
 * activity, along with change notices. Results are routed by kind, either to the file chooser
 * delivery or to a pending push reply. The splash stays on screen while the activity's keepSplash
 * is true.
 */
package app.sync;

import android.net.Uri;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.valtenex.app.MainActivity;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import result.ResultCallback;

public final class MainActivityCallbacks implements OnApplyWindowInsetsListener, ResultCallback, SplashScreen.KeepOnScreenCondition {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Intrinsics.checkNotNullParameter(view, "<unused var>");
        WindowInsetsCompat.Impl insets = windowInsets.impl;
        // bars holds the insets for type mask 135. Its four sides become the content padding, so
        // the content is inset by the same amounts.
        Insets bars = insets.getInsets(135);
        Intrinsics.checkNotNullExpressionValue(bars, "getInsets(...)");
        MainActivity mainActivity = this.activity;
        View content = mainActivity.contentFrame;
        if (content == null) {
            // Reaching this point means contentFrame was never set, so insets that arrive before
            // it is assigned throw here.
            Intrinsics.throwUninitializedPropertyAccessException("content");
            throw null;
        }
        content.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        mainActivity.visibleBottom = bars.bottom;
        // The window-change notice is sent only once a WebView exists, while notifyImeChanged
        // below runs on every call.
        if (mainActivity.webView != null) {
            mainActivity.notifyWindowChanged();
        }
        mainActivity.windowBottom = insets.getInsets(8).bottom;
        mainActivity.notifyImeChanged();
        return windowInsets;
    }

    @Override
    public void onResult(Object result) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 2:
                List list = (List) result;
                Intrinsics.checkNotNullParameter(list, "uris");
                mainActivity.deliverFileChooserResult(list);
                break;
            case 3:
                Uri uri = (Uri) result;
                // A null Uri still delivers an empty list, so deliverFileChooserResult runs for every
                // result.
                if (uri == null) {
                    mainActivity.deliverFileChooserResult(CollectionsKt.emptyList());
                    break;
                } else {
                    mainActivity.deliverFileChooserResult(CollectionsKt.listOf(uri));
                    break;
                }
            default:
                ((Boolean) result).getClass();
                // The pending id and channel are read and then cleared before replying, so a later
                // result finds nothing pending. A reply carrying buildPushStatus() is sent only if
                // an id was pending.
                Long pendingId = mainActivity.pendingPushId;
                WebMessagePoster channel = mainActivity.pendingPushChannel;
                mainActivity.pendingPushId = null;
                mainActivity.pendingPushChannel = null;
                if (pendingId != null) {
                    Regex pattern = BridgeMessages.METHOD_NAME_PATTERN;
                    mainActivity.sendReply(channel, BridgeMessages.resultMessage(pendingId, mainActivity.buildPushStatus(), 4));
                }
                break;
        }
    }

    @Override
    public boolean shouldKeepOnScreen() {
        return this.activity.keepSplash;
    }
}
