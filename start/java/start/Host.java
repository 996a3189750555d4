package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.sync.MessageView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.valtenex.app.MainActivity;
import com.valtenex.app.RbMessagingService;
import com.valtenex.app.ShareActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

import webkitcompat.PageReplyProxy;
import webkitcompat.StandInProvider;
import webkitcompat.WebViewAdapter;

/**
 * The host around the app under Robolectric, as Android and the web would be: the app's server on
 * 127.0.0.1 (stand-in), the keystore provider, the WebView engine that fetches pages and runs the
 * client callbacks, the system picker, permission dialog, push delivery and share sheet. It takes
 * host actions and reports, as text lines, what the app did.
 */
public final class Host {
    static AppServer server;
    static String base;
    static Host current;

    public final Application app;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** The document now shown and every document's reply proxy, in order. */
    public PageReplyProxy page;
    public String pageUrl;
    private final List<PageReplyProxy> documents = new ArrayList<>();
    private final Map<PageReplyProxy, Integer> postedSeen = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private int requestsSeen;
    private int toastsSeen;
    private int insertsSeen;
    private int updatesSeen;
    private int deletesSeen;
    private AlertDialog dialogSeen;
    private String statusSeen = "";
    private boolean movedToBack;
    private List<String> scriptsSeen = new ArrayList<>();
    private WebView viewSeen;
    private final Map<Integer, String> notificationsSeen = new LinkedHashMap<>();
    private ValueCallback<Uri[]> pickerCallback;
    private ShadowActivity.PermissionsRequest permissionAnswered;
    private ActivityController<ShareActivity> share;

    /** Starts the server once per process and points the app at it (before the app reads it). */
    public static synchronized String startServer(File files) throws Exception {
        if (server == null) {
            server = new AppServer(files);
            base = server.start(0);
            System.setProperty("rb.baseUrl", base);
        }
        AndroidKeyStoreProvider.install();
        return base;
    }

    public static AppServer server() {
        return server;
    }

    public static String base() {
        return base;
    }

    private Host(Intent launch) {
        current = this;
        app = RuntimeEnvironment.getApplication();
        for (StatusBarNotification n : notifications()) notificationsSeen.put(n.getId(), "");
        requestsSeen = server.requests().size();
        controller = Robolectric.buildActivity(MainActivity.class, launch);
        activity = controller.get();
        controller.setup();
    }

    /** Launches MainActivity with the given intent (the launcher intent when null) and settles. */
    public static Host launch(Intent intent) {
        Intent launch = intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return new Host(launch);
    }

    // -- the WebView engine ----------------------------------------------------------------------

    /** The app asked the WebView to load a URL: the engine loads it as a new document. */
    static void onAppLoad(WebView view, String url, Map<String, String> headers) {
        if (current != null) current.say("load " + url + (headers == null || headers.isEmpty() ? "" : " " + headers));
        navigate(view, url, headers, null);
    }

    /** Fetches the page with the WebView's cookies, then starts and finishes the new document. */
    static void navigate(WebView view, String url, Map<String, String> headers, String cause) {
        Host host = current;
        if (host == null) return;
        if (cause != null) host.say(cause + " -> " + url);
        HostWebView shadow = (HostWebView) org.robolectric.shadow.api.Shadow.extract(view);
        shadow.history.add(url);
        int status = fetch(url, headers);
        if (status != 0) host.say("page " + url + " -> " + status);
        if (view == host.activity.webView) {
            host.page = new PageReplyProxy();
            host.pageUrl = url;
            host.documents.add(host.page);
        }
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = shadow.getWebViewClient();
            if (client == null) return;
            client.onPageStarted(view, url, null);
            client.onPageFinished(view, url);
        });
    }

    private static int fetch(String url, Map<String, String> headers) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return 0;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            if (headers != null) headers.forEach(c::setRequestProperty);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            int code = c.getResponseCode();
            List<String> set = c.getHeaderFields().get("Set-Cookie");
            if (set != null) for (String s : set) CookieManager.getInstance().setCookie(url, s);
            c.disconnect();
            return code;
        } catch (Exception e) {
            return -1;
        }
    }

    private WebViewClient client() {
        return ((HostWebView) org.robolectric.shadow.api.Shadow.extract(activity.webView)).getWebViewClient();
    }

    private StandInProvider provider() {
        return activity.webView == null ? null : WebViewAdapter.factory.createWebView(activity.webView);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    // -- host actions --------------------------------------------------------------------------

    /** Takes one action line and returns what the app did, one line each. */
    public List<String> act(String line) throws Throwable {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        List<String> args = arg.isEmpty() ? new ArrayList<>() : Arrays.asList(arg.split("\\s+"));
        switch (w[0]) {
            case "page":
                if (page == null || !provider().postFromPage("RBNative", arg, origin(pageUrl), true, page)) {
                    say("RBNative is not on this page");
                }
                break;
            case "load":
                if (!client().shouldOverrideUrlLoading(activity.webView, request(arg, true))) {
                    navigate(activity.webView, arg, null, "link");
                }
                break;
            case "error":
                client().onReceivedError(activity.webView, request(pageUrl, true), new WebResourceError() {
                    public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                    public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
                break;
            case "crash":
                client().onRenderProcessGone(activity.webView, new RenderProcessGoneDetail() {
                    public boolean didCrash() { return true; }
                    public int rendererPriorityAtExit() { return 0; }
                });
                break;
            case "open":
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
                break;
            case "open-path":
                controller.newIntent(new Intent(app, MainActivity.class).putExtra("rb_url", arg));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "background":
                controller.pause().stop();
                break;
            case "foreground":
                controller.restart().resume();
                break;
            case "signin":
                CookieManager.getInstance().setCookie(base, server.signIn(arg));
                say("signed in " + arg + " in the WebView");
                break;
            case "download":
                DownloadListener listener = shadowOf(activity.webView).getDownloadListener();
                listener.onDownloadStart(arg, "RBApp", null, null, -1);
                break;
            case "pick":
                pick(args);
                break;
            case "permission":
                permission(arg.equals("grant"));
                break;
            case "share":
                share(args);
                break;
            case "tap":
                tap(Integer.parseInt(arg));
                break;
            case "push":
                Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
                for (String kv : args) {
                    int eq = kv.indexOf('=');
                    message.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
                }
                deliverToService(message);
                break;
            case "token":
                FirebaseMessaging.getInstance().setToken(arg);
                deliverToService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", arg));
                break;
            default:
                say("unknown action: " + w[0]);
        }
        settle();
        return drain();
    }

    private void pick(List<String> paths) {
        ShadowActivity.IntentForResult pending = shadowOf(activity).getNextStartedActivityForResult();
        if (pending == null) {
            // The page's file input opens the system picker.
            pickerCallback = files -> say("page <- files " + (files == null ? "null" : Arrays.toString(files)));
            int mode = paths.size() > 1 ? WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
                    : WebChromeClient.FileChooserParams.MODE_OPEN;
            ((HostWebView) org.robolectric.shadow.api.Shadow.extract(activity.webView)).getWebChromeClient()
                    .onShowFileChooser(activity.webView, pickerCallback, new ChooserParams(mode));
            idle();
            pending = shadowOf(activity).getNextStartedActivityForResult();
        }
        if (pending == null) {
            say("no picker is open");
            return;
        }
        if (paths.isEmpty()) {
            shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        Intent data = new Intent();
        ClipData clip = null;
        for (String p : paths) {
            Uri uri = Uri.fromFile(new File(p));
            if (clip == null) clip = ClipData.newRawUri("files", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        if (paths.size() == 1) data.setData(clip.getItemAt(0).getUri());
        else data.setClipData(clip);
        shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK, data);
    }

    private void permission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == permissionAnswered) {
            say("no permission dialog is open");
            return;
        }
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        else shadowOf(app).denyPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? 0 : -1);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        permissionAnswered = request;
    }

    private void share(List<String> paths) {
        Intent intent;
        if (paths.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(paths.get(0))));
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String p : paths) uris.add(Uri.fromFile(new File(p)));
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("*/*").setClassName(app, ShareActivity.class.getName());
        share = Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }

    private void tap(int n) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            int which = n == 1 ? AlertDialog.BUTTON_POSITIVE : n == 2 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
            dialog.getButton(which).performClick();
            return;
        }
        MessageView status = activity.statusView;
        if (n == 1 && status != null && status.getVisibility() == View.VISIBLE && status.button.getVisibility() == View.VISIBLE) {
            status.button.performClick();
            return;
        }
        say("no button " + n + " is shown");
    }

    private void deliverToService(Intent intent) {
        RbMessagingService service = Robolectric.buildService(RbMessagingService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
    }

    // -- observing the app -----------------------------------------------------------------------

    private void say(String s) {
        log.add(s);
    }

    /** Lets the app run until quiet and returns what it did since the last report or action. */
    public List<String> report() {
        settle();
        return drain();
    }

    /** Puts back host state that outlives one test: WebView features and the push token. */
    public static void tearDown() {
        webfeatures.FeatureSupport.supported.add("WEB_MESSAGE_LISTENER");
        webfeatures.FeatureSupport.supported.add("DOCUMENT_START_SCRIPT");
        FirebaseMessaging.getInstance().setToken(null);
        current = null;
    }

    private List<String> drain() {
        List<String> out = new ArrayList<>(log);
        log.clear();
        return out;
    }

    /** Runs the main looper with the clock moving, until the app has been quiet for a while. */
    public void settle() {
        long end = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        int seen = -1;
        while (System.currentTimeMillis() < end) {
            idle();
            int size = log.size();
            if (size != seen) {
                seen = size;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 600) {
                break;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        collect();
    }

    private void collect() {
        List<AppServer.LoggedRequest> requests = server.requests();
        for (int i = requestsSeen; i < requests.size(); i++) say("server: " + describe(requests.get(i)));
        requestsSeen = requests.size();
        for (PageReplyProxy doc : documents) {
            List<String> posted;
            synchronized (doc) {
                posted = new ArrayList<>(doc.posted);
            }
            int from = postedSeen.getOrDefault(doc, 0);
            String who = doc == page ? "page" : "page#" + (documents.indexOf(doc) + 1);
            for (int i = from; i < posted.size(); i++) say(who + " <- " + posted.get(i));
            postedSeen.put(doc, posted.size());
        }
        if (viewSeen != null && activity.webView != viewSeen) {
            say("webview replaced; old one " + (shadowOf(viewSeen).wasDestroyCalled() ? "destroyed" : "kept")
                    + ", its scripts " + WebViewAdapter.factory.createWebView(viewSeen).liveScripts().size() + " live");
        }
        viewSeen = activity.webView;
        StandInProvider provider = provider();
        List<String> scripts = provider == null ? new ArrayList<>() : provider.liveScripts();
        for (String s : scripts) {
            if (!scriptsSeen.contains(s)) say("document script added: " + describeScript(s));
        }
        for (String s : scriptsSeen) {
            if (!scripts.contains(s)) say("document script removed: " + describeScript(s));
        }
        scriptsSeen = scripts;
        MessageView status = activity.statusView;
        String st = status == null || status.getVisibility() != View.VISIBLE ? ""
                : "status view: " + status.titleView.getText() + " | " + status.bodyView.getText()
                + (status.button.getVisibility() == View.VISIBLE ? " | [" + status.button.getText() + "]" : "");
        if (!st.equals(statusSeen)) say(st.isEmpty() ? "status view hidden" : st);
        statusSeen = st;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
            StringBuilder b = new StringBuilder("dialog: ").append(shadowOf(dialog).getMessage());
            int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
            for (int i = 0; i < which.length; i++) {
                android.widget.Button button = dialog.getButton(which[i]);
                if (button != null && button.getVisibility() == View.VISIBLE) b.append(" [").append(i + 1).append(' ').append(button.getText()).append(']');
            }
            say(b.toString());
            dialogSeen = dialog;
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Map<Integer, String> now = new LinkedHashMap<>();
        for (StatusBarNotification n : notifications()) now.put(n.getId(), describe(n.getNotification()));
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(notificationsSeen.get(e.getKey()))) say("notification " + e.getKey() + ": " + e.getValue());
        }
        for (Integer id : notificationsSeen.keySet()) if (!now.containsKey(id)) say("notification " + id + " removed");
        notificationsSeen.clear();
        notificationsSeen.putAll(now);
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                say("intent to the app: " + describe(started));
                controller.newIntent(started);
            } else {
                say("intent out of the app: " + describe(started));
            }
        }
        if (shadowOf(activity).isTaskMovedToBack() && !movedToBack) say("task moved to the back");
        movedToBack = shadowOf(activity).isTaskMovedToBack();
        if (share != null && share.get().isFinishing()) {
            say("share screen closed");
            share = null;
        }
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        for (int i = insertsSeen; i < inserts.size(); i++) say("file created: " + inserts.get(i).getContentValues());
        insertsSeen = inserts.size();
        List<ShadowContentResolver.UpdateStatement> updates = resolver.getUpdateStatements();
        for (int i = updatesSeen; i < updates.size(); i++) {
            ContentValues v = updates.get(i).getContentValues();
            say("file " + updates.get(i).getUri() + (Integer.valueOf(0).equals(v.getAsInteger(MediaStore.MediaColumns.IS_PENDING)) ? " saved" : " updated " + v));
        }
        updatesSeen = updates.size();
        List<Uri> deleted = resolver.getDeletedUris();
        for (int i = deletesSeen; i < deleted.size(); i++) say("file " + deleted.get(i) + " deleted");
        deletesSeen = deleted.size();
    }

    /** A request line with the headers that tell who sent it: X-RB-App, X-RB-Device, Origin, cookie names. */
    static String describe(AppServer.LoggedRequest r) {
        StringBuilder b = new StringBuilder(r.method).append(' ').append(r.path).append(" -> ").append(r.status);
        r.headers.forEach((k, v) -> {
            String key = k.toLowerCase(java.util.Locale.ROOT);
            if (key.equals("x-rb-app") || key.equals("x-rb-device") || key.equals("origin")) b.append(' ').append(k).append('=').append(v.get(0));
            if (key.equals("cookie")) b.append(" Cookie=").append(v.get(0).replaceAll("=[^;]*", ""));
        });
        return b.toString();
    }

    private List<StatusBarNotification> notifications() {
        return Arrays.asList(app.getSystemService(NotificationManager.class).getActiveNotifications());
    }

    private static String describeScript(String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("var epoch = (\\d+);").matcher(s);
        return m.find() ? "rbDoc, epoch " + m.group(1) : "bridge (" + s.length() + " chars)";
    }

    static String describe(Notification n) {
        Bundle x = n.extras;
        StringBuilder b = new StringBuilder("[").append(n.getChannelId()).append("] ")
                .append(x.getCharSequence(Notification.EXTRA_TITLE)).append(" - ").append(x.getCharSequence(Notification.EXTRA_TEXT));
        if (x.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 || x.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) {
            b.append(" (progress ").append(x.getInt(Notification.EXTRA_PROGRESS)).append('/').append(x.getInt(Notification.EXTRA_PROGRESS_MAX)).append(')');
        }
        PendingIntent tap = n.contentIntent;
        if (tap != null) b.append(", tap: ").append(describe(shadowOf(tap).getSavedIntent()));
        return b.toString();
    }

    static String describe(Intent i) {
        StringBuilder b = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) b.append(' ').append(i.getData());
        if (i.getType() != null) b.append(" type=").append(i.getType());
        if (i.getComponent() != null) b.append(" to ").append(i.getComponent().getShortClassName());
        Bundle extras = i.getExtras();
        if (extras != null) for (String k : extras.keySet()) b.append(' ').append(k).append('=').append(extras.get(k));
        return b.toString();
    }

    static String origin(String url) {
        Uri u = Uri.parse(url);
        return u.getScheme() + "://" + u.getAuthority();
    }

    /** The file chooser parameters of a page's {@code <input type=file>} accepting anything. */
    static final class ChooserParams extends WebChromeClient.FileChooserParams {
        private final int mode;

        ChooserParams(int mode) {
            this.mode = mode;
        }

        public int getMode() { return mode; }
        public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }
}
