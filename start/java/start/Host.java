/*
 * Wraps the app under Robolectric together with everything around it: the server, the WebView
 * engine, the system picker, the permission dialog, notifications, the share sheet and push
 * delivery. Tests call act with a text line, which dispatches to one host action; settle then runs
 * the main looper with the clock advancing until the app is quiet, and drain hands back the lines
 * said since. collect is the observer: on every looper turn it diffs server requests, page
 * messages, scripts, the status view, dialogs, toasts, notifications, started activities,
 * MediaStore writes, share folder files and account state against the last seen values, and says
 * one line per change. Static WebView hooks reach the live Host through current.
 */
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
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.sync.LoginSnapshot;
import app.sync.MessageView;
import app.sync.CredentialState;
import app.sync.Prefs;
import app.sync.Present;
import app.sync.SecureCredentialStore;
import app.sync.DeviceAuth;
import app.sync.SessionHelper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.valtenex.app.MainActivity;
import com.valtenex.app.RbMessagingService;
import com.valtenex.app.ShareActivity;

import java.io.File;
import java.io.IOException;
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
    /**
     * Process-wide: started once by startServer and shared by every Host, so per-host request
     * counts are offsets into its growing log.
     */
    static AppServer server;
    /**
     * The folder the server serves, compared byte for byte with saved MediaStore items in
     * contents.
     */
    static File served;
    static String base;
    /**
     * The Host constructed last; static WebView hooks report to it, and tearDown clears it so that
     * late callbacks do nothing.
     */
    static Host current;

    public final Application app;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** The document now shown and every document's reply proxy, in order. */
    public PageReplyProxy page;
    public String pageUrl;
    private final List<PageReplyProxy> documents = new ArrayList<>();
    /**
     * How many messages of each document were already said, so collect reports only the new ones.
     */
    private final Map<PageReplyProxy, Integer> postedSeen = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    /**
     * Index into server.requests(): entries before it are already reported. It starts at the log's
     * size, so requests from earlier tests are skipped.
     */
    private int requestsSeen;
    /**
     * Counts of toasts and content-resolver statements already reported; Robolectric's lists only
     * grow, so each report starts at these indices.
     */
    private int toastsSeen;
    private int insertsSeen;
    private int updatesSeen;
    private int deletesSeen;
    /**
     * The dialog already described, so each dialog is said once, when it first shows.
     */
    private AlertDialog dialogSeen;
    private String statusSeen = "";
    private boolean movedToBack;
    private List<String> scriptsSeen = new ArrayList<>();
    private WebView viewSeen;
    /**
     * Notification id mapped to its last description. The constructor seeds existing ids with
     * empty text, so they are said once on the first collect.
     */
    private final Map<Integer, String> notificationsSeen = new LinkedHashMap<>();
    /**
     * The permission request already answered, so answering it again says that no dialog is open.
     */
    private ShadowActivity.PermissionsRequest permissionAnswered;
    /**
     * The open share screen; it is dropped once it is finishing, after saying so.
     */
    private ActivityController<ShareActivity> share;
    /**
     * Share folder files already reported, seeded in the constructor so that leftovers are not
     * said as added.
     */
    private List<String> stagedSeen = new ArrayList<>();
    /** The device account as last reported: stored credential blob, sent push token, epoch, cookie's device. */
    private String credsSeen, tokenSentSeen, cookieSeen;
    private long epochSeen;

    /** Starts the server once per process and points the app at it (before the app reads it). */
    public static synchronized String startServer(File files) throws Exception {
        if (server == null) {
            server = new AppServer(files);
            served = files;
            base = server.start(0);
            // Set as a system property before the app reads its base URL; later classes reuse the
            // same server and base.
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

    /**
     * Records what already exists (notifications, staged files, account state and server requests)
     * before the activity starts, so the first report shows only what this launch did. current is
     * set first so that WebView loads during setup already report here.
     */
    private Host(Intent launch) {
        current = this;
        app = RuntimeEnvironment.getApplication();
        for (StatusBarNotification n : notifications()) notificationsSeen.put(n.getId(), "");
        listStaged(new File(app.getNoBackupFilesDir(), "share"), "", stagedSeen);
        observeAccount(false);
        requestsSeen = server.requests().size();
        controller = Robolectric.buildActivity(MainActivity.class, launch);
        activity = controller.get();
        controller.setup();
    }

    /** Launches MainActivity with the given intent (the launcher intent when null) and settles. */
    public static Host launch(Intent intent) {
        // setClassName pins the target to MainActivity even when the caller's intent names no
        // component.
        Intent launch = intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return new Host(launch);
    }

    // -- the WebView engine ----------------------------------------------------------------------

    /** The app asked the WebView to load a URL: the engine loads it as a new document. */
    static void onAppLoad(WebView view, String url, Map<String, String> headers) {
        // Headers are printed only when present, giving a line such as the load with
        // {X-RB-App=android/2} that StartTest expects.
        if (current != null) current.say("load " + url + (headers == null || headers.isEmpty() ? "" : " " + headers));
        navigate(view, url, headers, null);
    }

    /** Fetches the page with the WebView's cookies, then starts and finishes the new document. */
    static void navigate(WebView view, String url, Map<String, String> headers, String cause) {
        Host host = current;
        if (host == null) return;
        if (cause != null) host.say(cause + " -> " + url);
        // The WebView's shadow keeps the visited history and the clients the app set.
        HostWebView shadow = (HostWebView) org.robolectric.shadow.api.Shadow.extract(view);
        shadow.history.add(url);
        // The fetch is synchronous, so the status line comes before the page callbacks; status 0
        // means a non-HTTP URL, and no line is said for it.
        int status = fetch(url, headers);
        if (status != 0) host.say("page " + url + " -> " + status);
        // Only the main WebView gets a new document and reply proxy; loads in other views leave
        // page untouched.
        if (view == host.activity.webView) {
            host.page = new PageReplyProxy();
            host.pageUrl = url;
            host.documents.add(host.page);
        }
        // Posted rather than called, so the client's start and finish callbacks run on a later
        // main-looper turn, after the caller returns.
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = shadow.getWebViewClient();
            if (client == null) return;
            client.onPageStarted(view, url, null);
            client.onPageFinished(view, url);
        });
    }

    private static int fetch(String url, Map<String, String> headers) {
        // Non-HTTP schemes are not fetched and return 0; any exception, such as a refused
        // connection, returns -1.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return 0;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx is reported as is and its Set-Cookie is still
            // stored.
            c.setInstanceFollowRedirects(false);
            if (headers != null) headers.forEach(c::setRequestProperty);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            int code = c.getResponseCode();
            List<String> set = c.getHeaderFields().get("Set-Cookie");
            // Cookies set by the answer go into CookieManager, so the next fetch and the app see
            // them.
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
        // Null when the activity has no WebView; act turns WebView actions into none before this
        // can be reached.
        return activity.webView == null ? null : WebViewAdapter.factory.createWebView(activity.webView);
    }

    /** A GET the user started (with a gesture), as WebView hands it to shouldOverrideUrlLoading. */
    public static WebResourceRequest request(String url, boolean mainFrame) {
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
        // Splits into an action word and the rest: arg keeps the rest as one string and args
        // splits it on whitespace, so "share /a /b" gives arg "/a /b" and args [/a, /b].
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        List<String> args = arg.isEmpty() ? new ArrayList<>() : Arrays.asList(arg.split("\\s+"));
        // Actions that need the WebView become the no-op none when it is gone, with a line saying
        // so.
        if (activity.webView == null && Arrays.asList("page", "load", "error", "crash", "download", "choose", "pick").contains(w[0])) {
            say("there is no WebView");
            w[0] = "none";
        }
        switch (w[0]) {
            case "none":
                break;
            case "page":
                // Posts arg as a message from the current document on its own origin; false means
                // the page has no RBNative listener.
                if (page == null || !provider().postFromPage("RBNative", arg, origin(pageUrl), true, page)) {
                    say("RBNative is not on this page");
                }
                break;
            case "load":
                // If the app's client does not take the link over, the engine navigates the
                // WebView itself and says link -> URL.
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
                // System back goes to the window on top: a showing dialog, else the activity.
                AlertDialog top = ShadowAlertDialog.getLatestAlertDialog();
                if (top != null && top.isShowing()) top.onBackPressed();
                else activity.onBackPressed();
                // back JSON also lets the page answer the back event at once; see answerBack.
                if (!arg.isEmpty()) answerBack(arg);
                break;
            case "background":
                // Walks the activity lifecycle down to stopped; foreground walks it back up
                // through restart and resume.
                controller.pause().stop();
                break;
            case "foreground":
                controller.restart().resume();
                break;
            case "signin":
                // The value from server.signIn goes into the WebView's cookies for base, as if the
                // user had signed in on the web.
                CookieManager.getInstance().setCookie(base, server.signIn(arg));
                say("signed in " + arg + " in the WebView");
                break;
            case "download":
                download(arg);
                break;
            case "choose":
                choose(args);
                break;
            case "ime":
                ime(args);
                break;
            case "config":
                // Each qualifier is added with a leading +, and then one configuration change is
                // dispatched.
                for (String q : args) RuntimeEnvironment.setQualifiers("+" + q);
                controller.configurationChange();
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
            case "pair":
                pair(arg);
                break;
            case "upload-answer":
                server.answerNextUpload(Integer.parseInt(args.get(0)), args.size() > 1 ? args.get(1) : "{}");
                say("the server answers the next upload with " + arg);
                break;
            case "wait":
                // wait N runs N seconds of wall time, turning the looper every 25 ms; for example,
                // wait 2 is about 80 turns of 100 ms app time each.
                long until = System.currentTimeMillis() + Long.parseLong(arg) * 1000;
                while (System.currentTimeMillis() < until) {
                    idle();
                    Thread.sleep(25);
                }
                break;
            case "open-notification":
                openNotification(Integer.parseInt(arg));
                break;
            case "server":
                serverAction(args);
                break;
            case "push":
                Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
                // Each k=v pair becomes a string extra split at the first =, so values may contain
                // =, as in url=/b/7.
                for (String kv : args) {
                    int eq = kv.indexOf('=');
                    message.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
                }
                deliverToService(message);
                break;
            case "token":
                // Sets the token that FirebaseMessaging will return, then delivers the new-token
                // event to the service.
                FirebaseMessaging.getInstance().setToken(arg);
                deliverToService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", arg));
                break;
            default:
                // page#N addresses document N counted from 1 in creation order; its message
                // carries the base origin, not that document's URL.
                if (w[0].matches("page#\\d+")) {
                    // A message from an earlier document (numbered as in "page#N <-") of the base origin arrives late.
                    provider().postFromPage("RBNative", arg, origin(base), true, documents.get(Integer.parseInt(w[0].substring(5)) - 1));
                    break;
                }
                say("unknown action: " + w[0]);
        }
        // Every action ends with settle, so the returned lines include what the app did in
        // response.
        settle();
        return drain();
    }

    /**
     * {@code back JSON}: the page answers its back event at once, before time passes; it posts
     * JSON with {@code $id} replaced by the id of the back event it got.
     */
    private void answerBack(String json) throws Throwable {
        String id = "";
        // posted is filled from other threads, so it is read under the document's lock; the last
        // back event in the list wins.
        synchronized (page) {
            for (String m : page.posted) {
                org.json.JSONObject o = new org.json.JSONObject(m);
                if ("back".equals(o.optString("event"))) id = o.getJSONObject("data").optString("id");
            }
        }
        provider().postFromPage("RBNative", json.replace("$id", id), origin(pageUrl), true, page);
    }

    /** {@code choose [multiple] [ACCEPT…]}: the page's file input opens the picker, which stays open. */
    private void choose(List<String> args) {
        int mode = !args.isEmpty() && args.get(0).equals("multiple") ? WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
                : WebChromeClient.FileChooserParams.MODE_OPEN;
        String[] accept = args.subList(mode == WebChromeClient.FileChooserParams.MODE_OPEN ? 0 : 1, args.size()).toArray(new String[0]);
        // The system shows one picker: one still open is replaced by the new one.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
        showChooser(mode, accept);
    }

    /** The page's file input asks the app's chrome client for files; the page reports what it gets. */
    private void showChooser(int mode, String[] accept) {
        // The callback takes the page's part: whatever the app returns, including null on cancel,
        // is said as page <- files.
        ValueCallback<Uri[]> callback = files -> say("page <- files " + (files == null ? "null" : Arrays.toString(files)));
        ((HostWebView) org.robolectric.shadow.api.Shadow.extract(activity.webView)).getWebChromeClient()
                .onShowFileChooser(activity.webView, callback, new ChooserParams(mode, accept));
    }

    /** {@code ime BOTTOM [BARS]}: the window's insets now have the keyboard BOTTOM px and the navigation bar BARS px high. */
    private void ime(List<String> args) {
        int bars = args.size() > 1 ? Integer.parseInt(args.get(1)) : 0;
        int ime = Integer.parseInt(args.get(0));
        // The keyboard counts as visible only when its height is above 0, so "ime 300 48" shows a
        // 300 px keyboard over a 48 px bar.
        android.view.WindowInsets insets = new android.view.WindowInsets.Builder()
                .setInsets(android.view.WindowInsets.Type.navigationBars(), android.graphics.Insets.of(0, 0, 0, bars))
                .setInsets(android.view.WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, ime))
                .setVisible(android.view.WindowInsets.Type.ime(), ime > 0).build();
        ((View) activity.contentFrame.getParent()).dispatchApplyWindowInsets(insets);
    }

    private void pick(List<String> paths) {
        // Answers the open picker; with none open, it first opens one through the page's file
        // input, in multi-file mode when more than one path is given.
        ShadowActivity.IntentForResult pending = shadowOf(activity).getNextStartedActivityForResult();
        if (pending == null) {
            // The page's file input, accepting anything, opens the system picker.
            showChooser(paths.size() > 1 ? WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
                    : WebChromeClient.FileChooserParams.MODE_OPEN, new String[]{"*/*"});
            idle();
            pending = shadowOf(activity).getNextStartedActivityForResult();
        }
        if (pending == null) {
            say("no picker is open");
            return;
        }
        // No paths cancels the picker with no data.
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
        // One file goes in the intent's data and several go in ClipData, so "pick /a /b" returns a
        // two-item clip.
        if (paths.size() == 1) data.setData(clip.getItemAt(0).getUri());
        else data.setClipData(clip);
        shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK, data);
    }

    private void permission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Each request is answered once; a repeated answer to the same request is refused.
        if (request == null || request == permissionAnswered) {
            say("no permission dialog is open");
            return;
        }
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        else shadowOf(app).denyPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, one per requested permission.
        Arrays.fill(results, grant ? 0 : -1);
        // Delivered straight to the activity after the app-wide grant state has changed, so a
        // check made in the callback agrees with the answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        permissionAnswered = request;
    }

    private void share(List<String> paths) {
        Intent intent;
        // One path sends ACTION_SEND with a single stream; several send ACTION_SEND_MULTIPLE with
        // a list of URIs.
        if (paths.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(paths.get(0))));
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String p : paths) uris.add(Uri.fromFile(new File(p)));
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("*/*").setClassName(app, ShareActivity.class.getName());
        // setup runs create, start and resume; collect later notices when the screen finishes.
        share = Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }

    private void tap(int n) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            // 1 is the positive button, 2 the negative one and anything else the neutral one,
            // matching the numbers collect prints.
            int which = n == 1 ? AlertDialog.BUTTON_POSITIVE : n == 2 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
            dialog.getButton(which).performClick();
            return;
        }
        MessageView status = activity.statusView;
        // Without a dialog, tap 1 presses the status view's button when both the view and the
        // button are visible.
        if (n == 1 && status != null && status.getVisibility() == View.VISIBLE && status.button.getVisibility() == View.VISIBLE) {
            status.button.performClick();
            return;
        }
        say("no button " + n + " is shown");
    }

    /**
     * The web app pairs browser NAME with the stored device. Nothing in the app records a paired
     * browser, so the host sets the entry the share screen reads.
     */
    private void pair(String name) {
        CredentialState state = new SecureCredentialStore(app).loadCredentials();
        String device = state instanceof Present ? ((Present) state).credentials.deviceId : null;
        // owner records the device the pairing belongs to: the stored credential's device id, or
        // null when none is stored.
        Prefs.browsers.registry.lastBrowser.owner = new LoginSnapshot(0, 0, null, device);
        Prefs.browsers.registry.lastBrowser.value = name;
        say("paired browser " + name + " with device " + device);
    }

    /** The user taps notification ID: its content intent is sent and, when auto-cancel, it goes. */
    private void openNotification(int id) throws PendingIntent.CanceledException {
        for (StatusBarNotification n : notifications()) {
            Notification notification = n.getNotification();
            if (n.getId() != id || notification.contentIntent == null) continue;
            notification.contentIntent.send();
            // Auto-cancel notifications are cancelled here after the tap, so collect then reports
            // them removed.
            if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) app.getSystemService(NotificationManager.class).cancel(id);
            return;
        }
        say("no notification " + id + " to tap");
    }

    /**
     * What the web app's own pages would do on the server: {@code server devices USER} lists USER's
     * devices; {@code server remove-device ID|USER} removes that device, or every device of USER, as
     * the browser's device list does; {@code server offline|online} drops or answers requests;
     * {@code server withhold-secret} answers the next registration without its secret.
     */
    private void serverAction(List<String> args) {
        String what = args.isEmpty() ? "" : args.get(0);
        String arg = args.size() > 1 ? args.get(1) : "";
        if (what.equals("devices")) {
            say("server devices of " + arg + ": " + server.devices(arg));
        } else if (what.equals("remove-device")) {
            List<String> ids = new ArrayList<>();
            for (AppServer.Device d : server.devices(arg)) ids.add(d.deviceId);
            // When the user has no devices, arg is taken as a device id itself.
            if (ids.isEmpty()) ids.add(arg);
            for (String id : ids) say("server " + (server.removeDevice(id) ? "removed device " : "has no device ") + id);
        } else if (what.equals("offline") || what.equals("online")) {
            server.setOffline(what.equals("offline"));
            say("server " + what);
        } else if (what.equals("withhold-secret")) {
            server.withholdNextSecret();
            say("server answers the next registration without a secret");
        } else if (what.equals("disposition") && args.size() > 2) {
            // server disposition NAME VALUE: /files/NAME answers with Content-Disposition VALUE.
            String value = String.join(" ", args.subList(2, args.size()));
            server.setContentDisposition(arg, value);
            say("server: /files/" + arg + " answers Content-Disposition: " + value);
        } else {
            say("unknown server action: " + what);
        }
    }

    /** Reports changes of the app's device account: rb_secure's credential blob, the sent push token, the epoch, the cookie's device. */
    private void observeAccount(boolean report) {
        String creds = app.getSharedPreferences("rb_secure", 0).getString("creds", null);
        String sent = app.getSharedPreferences("rb_prefs", 0).getString("pushTokenSent", null);
        String cookie = CookieManager.getInstance().getCookie(base);
        String claim = SessionHelper.sessionDeviceId(cookie);
        // Reduces the cookie to three kinds: none without rba_session, web session when the
        // session names no device, and otherwise device ID.
        String device = cookie == null || !cookie.contains("rba_session=") ? "none" : claim == null ? "web session" : "device " + claim;
        long epoch = DeviceAuth.sessionEpoch;
        // With report false, as in the constructor, the values are only recorded, so the first
        // report shows just the changes.
        if (report && !java.util.Objects.equals(creds, credsSeen)) {
            // The blob is described by its shape, not its content: two base64 parts joined by a
            // colon, or unreadable, plus its length.
            say(creds == null ? "rb_secure: credentials removed" : "rb_secure: credentials stored, "
                    + (creds.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+") ? "base64(iv):base64(ciphertext)" : "unreadable") + ", " + creds.length() + " chars");
        }
        if (report && !java.util.Objects.equals(sent, tokenSentSeen)) say("pushTokenSent: " + sent);
        if (report && epoch != epochSeen) say("session epoch " + epoch);
        if (report && !device.equals(cookieSeen)) say("WebView session cookie: " + device);
        credsSeen = creds;
        tokenSentSeen = sent;
        epochSeen = epoch;
        cookieSeen = device;
    }

    /**
     * The page starts a download of url: the engine requests it with the WebView's cookies and
     * hands the answer's type, Content-Disposition and length to the app's download listener.
     */
    private void download(String url) throws IOException {
        String disposition = null, type = null;
        long length = -1;
        // Only URLs on the server are fetched; others reach the listener with null type and
        // disposition and length -1.
        if (url.startsWith(base + "/")) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            if (c.getResponseCode() / 100 == 2) {
                disposition = c.getHeaderField("Content-Disposition");
                // Parameters are cut off, so "text/plain; charset=utf-8" gives text/plain.
                type = c.getContentType() == null ? null : c.getContentType().split(";")[0].trim();
                length = c.getContentLengthLong();
            }
            c.disconnect();
        }
        say("webview download " + url + " (type " + type + ", Content-Disposition " + disposition + ")");
        // RBApp is passed as the user agent argument of the listener.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "RBApp", disposition, type, length);
    }

    /** The size of a saved MediaStore item, and which served file it equals. */
    private String contents(Uri uri) {
        try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] bytes = in.readAllBytes();
            File[] files = served == null ? null : served.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Matched by whole content against each top-level file in served, and the
                    // first match names it.
                    if (f.isFile() && Arrays.equals(bytes, java.nio.file.Files.readAllBytes(f.toPath()))) return " (" + bytes.length + " bytes, same as served " + f.getName() + ")";
                }
            }
            return " (" + bytes.length + " bytes)";
        } catch (Exception e) {
            return " (unreadable: " + e + ")";
        }
    }

    private void deliverToService(Intent intent) {
        // Each delivery builds a new service and calls onStartCommand with the intent, so message
        // and token events reach the same entry point.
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
        // Re-adds both feature names, so a test that removed one does not affect the next test.
        webfeatures.FeatureSupport.supported.add("WEB_MESSAGE_LISTENER");
        webfeatures.FeatureSupport.supported.add("DOCUMENT_START_SCRIPT");
        // Clearing the token and current keeps a late callback or token from reaching the next
        // test.
        FirebaseMessaging.getInstance().setToken(null);
        current = null;
    }

    private List<String> drain() {
        // Copies and then clears, so each line is returned once.
        List<String> out = new ArrayList<>(log);
        log.clear();
        return out;
    }

    /**
     * Runs the main looper with the clock moving until the app has been quiet for a while: no new
     * line for 600 ms and 12 turns of 100 ms app time (past the 1 s back timeout, however slow the
     * machine), with no request in flight at the server and no other thread running the app's code
     * (a worker, a push). At most 30 s.
     */
    public void settle() {
        long end = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        // seen starts at -1, so the first turn always counts as activity.
        int seen = -1;
        int quietTurns = 0;
        while (System.currentTimeMillis() < end) {
            idle();
            int size = log.size();
            // Activity means a new line, a request not yet reported (requestsSeen lags until its
            // answer is logged), or another thread running app code; any of them restarts the
            // quiet count.
            if (size != seen || requestsSeen < server.requests().size() || busy()) {
                seen = size;
                quietSince = System.currentTimeMillis();
                quietTurns = 0;
            } else if (++quietTurns >= 12 && System.currentTimeMillis() - quietSince > 600) {
                break;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt ends settling at once.
                return;
            }
        }
    }

    /** True while a thread other than this one runs, or waits for a lock in, code that is not the JDK's or the test runner's. */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = e.getKey().getState();
            // Only runnable or blocked threads count; waiting or sleeping pool threads are idle.
            if (e.getKey() == Thread.currentThread() || state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED) continue;
            for (StackTraceElement frame : e.getValue()) {
                // A single frame outside the JDK and runner packages marks the thread as busy, for
                // example a worker thread inside the app's upload code.
                if (!frame.getClassName().matches("(java|javax|jdk|sun|com\\.sun|org\\.apache\\.maven)\\..*")) return true;
            }
        }
        return false;
    }

    private void idle() {
        // Each call advances the main looper's clock by 100 ms, runs what became due, and then
        // collects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        collect();
    }

    private void collect() {
        // Requests in arrival order, each once it is answered (or got no answer).
        List<AppServer.LoggedRequest> requests = server.requests();
        while (requestsSeen < requests.size() && requests.get(requestsSeen).status != 0) say("server: " + describe(requests.get(requestsSeen++)));
        for (PageReplyProxy doc : documents) {
            List<String> posted;
            synchronized (doc) {
                // Copied under the lock because other threads append to posted.
                posted = new ArrayList<>(doc.posted);
            }
            int from = postedSeen.getOrDefault(doc, 0);
            // The current document is page and older ones are page#N, where N is its 1-based place
            // in documents.
            String who = doc == page ? "page" : "page#" + (documents.indexOf(doc) + 1);
            for (int i = from; i < posted.size(); i++) say(who + " <- " + posted.get(i));
            postedSeen.put(doc, posted.size());
        }
        // When the activity swaps its WebView, says whether the old one was destroyed and how many
        // of its document scripts are still live.
        if (viewSeen != null && activity.webView != viewSeen) {
            say("webview replaced; old one " + (shadowOf(viewSeen).wasDestroyCalled() ? "destroyed" : "kept")
                    + ", its scripts " + WebViewAdapter.factory.createWebView(viewSeen).liveScripts().size() + " live");
        }
        viewSeen = activity.webView;
        StandInProvider provider = provider();
        List<String> scripts = provider == null ? new ArrayList<>() : provider.liveScripts();
        for (String s : scripts) {
            // Scripts are compared as whole strings, so a changed script shows as one removed and
            // one added.
            if (!scriptsSeen.contains(s)) say("document script added: " + describeScript(s));
        }
        for (String s : scriptsSeen) {
            if (!scripts.contains(s)) say("document script removed: " + describeScript(s));
        }
        scriptsSeen = scripts;
        MessageView status = activity.statusView;
        // Reduces the status view to one line; an empty line means hidden, so each change, in
        // either direction, is said once.
        String st = status == null || status.getVisibility() != View.VISIBLE ? ""
                : "status view: " + status.titleView.getText() + " | " + status.bodyView.getText()
                + (status.button.getVisibility() == View.VISIBLE ? " | [" + status.button.getText() + "]" : "");
        if (!st.equals(statusSeen)) say(st.isEmpty() ? "status view hidden" : st);
        statusSeen = st;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is described once, with buttons numbered 1 to 3 as tap expects; only visible
        // buttons are listed.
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
        // Only the latest toast's text is read, so several toasts between two turns yield one
        // line.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Notifications are compared by description, so an update such as new progress is said
        // again, and ids that vanished are said removed.
        Map<Integer, String> now = new LinkedHashMap<>();
        for (StatusBarNotification n : notifications()) now.put(n.getId(), describe(n.getNotification()));
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(notificationsSeen.get(e.getKey()))) say("notification " + e.getKey() + ": " + e.getValue());
        }
        for (Integer id : notificationsSeen.keySet()) if (!now.containsKey(id)) say("notification " + id + " removed");
        notificationsSeen.clear();
        notificationsSeen.putAll(now);
        Intent started;
        // Activities started toward MainActivity are fed back to it as new intents; others leave
        // the app and are only said.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                say("intent to the app: " + describe(started));
                controller.newIntent(started);
            } else {
                say("intent out of the app: " + describe(started));
            }
        }
        // Said once, when the task first moves to the back.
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
            // An update setting IS_PENDING to 0 is a finished save, reported with its size and any
            // matching served file; other updates print their values.
            say("file " + updates.get(i).getUri() + (Integer.valueOf(0).equals(v.getAsInteger(MediaStore.MediaColumns.IS_PENDING)) ? " saved" + contents(updates.get(i).getUri()) : " updated " + v));
        }
        updatesSeen = updates.size();
        List<Uri> deleted = resolver.getDeletedUris();
        for (int i = deletesSeen; i < deleted.size(); i++) say("file " + deleted.get(i) + " deleted");
        deletesSeen = deleted.size();
        List<String> staged = new ArrayList<>();
        listStaged(new File(app.getNoBackupFilesDir(), "share"), "", staged);
        // Diffs the share folder by relative path, giving lines such as UUID/names.json added or
        // UUID/0 removed.
        for (String f : staged) if (!stagedSeen.contains(f)) say("share folder: " + f + " added");
        for (String f : stagedSeen) if (!staged.contains(f)) say("share folder: " + f + " removed");
        stagedSeen = staged;
        observeAccount(true);
    }

    /** The files under the app's share folder (no temp files), as paths relative to it. */
    private static void listStaged(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        // Sorted so that lines come out in a stable order on every run.
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) listStaged(f, prefix + f.getName() + "/", out);
            else if (!f.getName().endsWith(".tmp")) out.add(prefix + f.getName());
        }
    }

    /** A request line with the headers that tell who sent it: X-RB-App, X-RB-Device, Origin, cookie names. */
    static String describe(AppServer.LoggedRequest r) {
        // A negative status prints "no answer" instead of a code.
        StringBuilder b = new StringBuilder(r.method).append(' ').append(r.path).append(" -> ").append(r.status < 0 ? "no answer" : r.status);
        r.headers.forEach((k, v) -> {
            String key = k.toLowerCase(java.util.Locale.ROOT);
            if (key.equals("x-rb-app") || key.equals("x-rb-device") || key.equals("origin")) b.append(' ').append(k).append('=').append(v.get(0));
            // Cookie values are cut and only the names are left, so "a=1; b=2" becomes "a; b".
            if (key.equals("cookie")) b.append(" Cookie=").append(v.get(0).replaceAll("=[^;]*", ""));
        });
        return b.toString();
    }

    private List<StatusBarNotification> notifications() {
        return Arrays.asList(app.getSystemService(NotificationManager.class).getActiveNotifications());
    }

    private static String describeScript(String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("var epoch = (\\d+);").matcher(s);
        // A script holding "var epoch = N;" is named by that epoch, and any other script by its
        // length.
        return m.find() ? "rbDoc, epoch " + m.group(1) : "bridge (" + s.length() + " chars)";
    }

    static String describe(Notification n) {
        Bundle x = n.extras;
        StringBuilder b = new StringBuilder("[").append(n.getChannelId())
                .append(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()) == null ? " (no such channel)] " : "] ")
                .append(x.getCharSequence(Notification.EXTRA_TITLE)).append(" - ").append(x.getCharSequence(Notification.EXTRA_TEXT));
        // Progress is shown only for a notification with a max above 0 or indeterminate progress,
        // as in (progress 1/2).
        if (x.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 || x.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) {
            b.append(" (progress ").append(x.getInt(Notification.EXTRA_PROGRESS)).append('/').append(x.getInt(Notification.EXTRA_PROGRESS_MAX)).append(')');
        }
        PendingIntent tap = n.contentIntent;
        // The tap target is the saved intent behind the content PendingIntent, giving a line such
        // as "tap: null to .MainActivity rb_url=/b/7".
        if (tap != null) b.append(", tap: ").append(describe(shadowOf(tap).getSavedIntent()));
        return b.toString();
    }

    static String describe(Intent i) {
        // Starts with the action (null when none), then adds the data, type, short component name
        // and extras; string arrays print their elements.
        StringBuilder b = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) b.append(' ').append(i.getData());
        if (i.getType() != null) b.append(" type=").append(i.getType());
        if (i.getComponent() != null) b.append(" to ").append(i.getComponent().getShortClassName());
        Bundle extras = i.getExtras();
        if (extras != null) for (String k : extras.keySet()) b.append(' ').append(k).append('=').append(extras.get(k) instanceof String[] ? Arrays.toString((String[]) extras.get(k)) : extras.get(k));
        return b.toString();
    }

    static String origin(String url) {
        Uri u = Uri.parse(url);
        return u.getScheme() + "://" + u.getAuthority();
    }

    /** The file chooser parameters of a page's {@code <input type=file>}. */
    static final class ChooserParams extends WebChromeClient.FileChooserParams {
        private final int mode;

        private final String[] accept;

        ChooserParams(int mode, String[] accept) {
            this.mode = mode;
            this.accept = accept;
        }

        public int getMode() { return mode; }
        public String[] getAcceptTypes() { return accept; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        /**
         * No ready-made picker intent is offered; only the mode and accept types carry
         * information.
         */
        public Intent createIntent() { return null; }
    }
}
