package app.sync;

import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.valtenex.app.MainActivity;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        int i3 = MainActivity.$r8$clinit;
        b2.h_2.b(url);
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        // Only URLs classified INTERNAL against AppUrls.baseUrl start a download. All others, and
        // URLs whose path lookup returns null, are ignored without notice.
        if (n1.b_2.i(url, AppUrls.baseUrl) == UrlPolicy.INTERNAL) {
            String path = n1.b_2.s(url);
            if (path != null) {
                mainActivity.startDownload(path, URLUtil.guessFileName(url, contentDisposition, mimeType));
            }
        }
    }
}
