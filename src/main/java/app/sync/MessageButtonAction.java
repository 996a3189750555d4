/*
 * Serves as the button callback for MessageView. kind picks the action: open a store listing,
 * first by app link and then by web page, or reload the activity's current page. As a Kotlin
 * Function0 it always returns Unit.
 */
package app.sync;

import com.valtenex.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MessageButtonAction implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public MessageButtonAction(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MainActivity mainActivity = this.activity;
        // kind is fixed at construction, so one instance always does the same thing; for example,
        // kind 1 falls to the reload branch.
        switch (this.kind) {
            case 0:
                // Tries the store app link first and falls back to the web page when
                // openViewIntent reports false.
                if (!mainActivity.openViewIntent("market://details?id=com.google.android.webview")) {
                    mainActivity.openViewIntent("https://play.google.com/store/apps/details?id=com.google.android.webview");
                }
                break;
            default:
                // Any other kind reloads currentUrl.
                mainActivity.loadUrl(mainActivity.currentUrl);
                break;
        }
        return unit;
    }
}
