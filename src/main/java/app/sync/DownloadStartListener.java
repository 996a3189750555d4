/*
 * Turns WebView download starts into app downloads, but only for URLs that UrlUtils.classify rates
 * INTERNAL against AppUrls.baseUrl; every other URL is ignored.
 */
package app.sync;

import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.valtenex.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import support.UrlUtils;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Intrinsics.checkNotNull(url);
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        if (UrlUtils.classify(url, AppUrls.baseUrl) == UrlPolicy.INTERNAL) {
            // A URL whose path cannot be extracted is dropped. Otherwise the file name comes from
            // URLUtil.guessFileName, which uses the URL, the Content-Disposition and the MIME
            // type.
            String path = UrlUtils.extractPath(url);
            if (path != null) {
                mainActivity.startDownload(path, URLUtil.guessFileName(url, contentDisposition, mimeType));
            }
        }
    }
}
