/*
 * Handles WebView chrome events for the main activity. Every geolocation and permission request is
 * refused, and web file-input requests become a document picker launch. The file chooser answers
 * only the activity's current WebView and keeps a single pending ValueCallback on the activity. It
 * turns the page's accept list into MIME types, then picks the multiple or single picker by mode.
 * The stored callback is answered later through the activity, or right away with an empty list if
 * the launch throws.
 */
package app.sync;

import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valtenex.app.MainActivity;

import java.util.LinkedHashSet;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BrowserChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public BrowserChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (callback != null) {
            // Passing false for both allow and retain denies this origin without remembering the
            // answer.
            callback.invoke(origin, false, false);
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        if (permissionRequest != null) {
            permissionRequest.deny();
        }
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, FileChooserParams fileChooserParams) {
        String[] acceptTypes;
        final MainActivity mainActivity = this.activity;
        ChallengeManager challenges = mainActivity.documentChallenges;
        WebView current = mainActivity.webView;
        challenges.getClass();
        // A request from any WebView other than the activity's current one is answered with null
        // right away. Returning true tells WebView the request was handled.
        if (!ChallengeManager.sameRef(webView, current)) {
            if (valueCallback != null) {
                valueCallback.onReceiveValue(null);
            }
            return true;
        }
        // Only one callback may be pending. An earlier unanswered one receives null before the new
        // one is stored, so it is not left waiting forever.
        ValueCallback previous = mainActivity.filePathCallback;
        if (previous != null) {
            previous.onReceiveValue(null);
        }
        mainActivity.filePathCallback = valueCallback;
        if (fileChooserParams != null) {
            acceptTypes = fileChooserParams.getAcceptTypes();
        } else {
            acceptTypes = null;
        }
        LinkedHashSet mimeTypes = new LinkedHashSet();
        if (acceptTypes == null) {
            acceptTypes = new String[0];
        }
        int length = acceptTypes.length;
        for (int i = 0; i < length; i++) {
            for (String part : StringsKt.split(acceptTypes[i], new char[]{','}, false, 0)) {
                String type = StringsKt.trim((CharSequence) part).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(type, "toLowerCase(...)");
                if (type.length() != 0) {
                    if (StringsKt.startsWith(type, ".", false)) {
                        String extension = type.substring(1);
                        Intrinsics.checkNotNullExpressionValue(extension, "substring(...)");
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if (mimeType != null) {
                            mimeTypes.add(mimeType);
                        }
                    } else if (StringsKt.contains(type, '/', false)) {
                        mimeTypes.add(type);
                    }
                }
            }
        }
        String[] launchTypes = !mimeTypes.isEmpty() && !mimeTypes.contains("*/*") ? (String[]) mimeTypes.toArray(new String[0]) : new String[]{"*/*"};
        try {
            // Mode 1 is MODE_OPEN_MULTIPLE and uses openMultipleLauncher; any other mode uses
            // documentLauncher.
            if (fileChooserParams != null && fileChooserParams.getMode() == 1) {
                mainActivity.openMultipleLauncher.A(launchTypes);
            } else {
                mainActivity.documentLauncher.A(launchTypes);
            }
        } catch (Exception ignored) {
            // If the launch throws, the stored callback is answered with an empty list so it is not
            // left pending.
            mainActivity.deliverFileChooserResult(CollectionsKt.emptyList());
        }
        return true;
    }
}
