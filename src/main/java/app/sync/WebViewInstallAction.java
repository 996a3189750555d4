package app.sync;

import com.valtenex.app.MainActivity;

public final class WebViewInstallAction implements a2.a_2 {
    public final int kind;
    public final MainActivity activity;

    public WebViewInstallAction(MainActivity mainActivity, int i3) {
        this.kind = i3;
        this.activity = mainActivity;
    }

    @Override
    public final Object a() {
        O1.i unit = O1.i.a;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                int i3 = MainActivity.$r8$clinit;
                // Tries the store app link first and falls back to the web page when
                // openInExternalApp reports false.
                if (!mainActivity.openInExternalApp("market://details?id=com.google.android.webview")) {
                    mainActivity.openInExternalApp("https://play.google.com/store/apps/details?id=com.google.android.webview");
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
