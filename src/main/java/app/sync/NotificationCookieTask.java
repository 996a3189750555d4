/*
 * Packs three untyped slots and a kind into one Function1, and invoke casts the slots according to
 * kind. An instance built with other slot types throws ClassCastException when invoked. Kinds 0
 * and 2 delegate to CookieVerifier.install and UploadWorker.showNotification. Kind 1, which
 * PushMessageJob uses with the stored device id, does its work in postPrompt.
 */
package app.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.browser.CookieVerifier;

import com.valtenex.app.MainActivity;
import com.valtenex.app.R;
import com.valtenex.app.UploadWorker;

import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A one-argument task whose meaning depends on kind:
 * kind 0 (is-active source, Set-Cookie headers, expected device id) takes the checked session
 * cookie and installs the headers while the session that asked for them is still active;
 * kind 1 (messaging service, context, push data) takes the stored device id (null when there is
 * none) and posts the message's notification;
 * kind 2 (worker, context, progress store) takes the still-valid check and posts the upload-complete
 * notification, returning false only when the check declined it.
 */
public final class NotificationCookieTask implements Function1 {
    /** Push data keys: the device the message is for, the prompt key, the page and the texts. */
    public static final String KEY_DEVICE = "deviceId";
    public static final String KEY_PROMPT = "prompt";
    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";
    public static final String KEY_BODY = "body";
    /** Notification ids of the prompts: this base plus the prompt's ordinal (downloads use 30000+, uploads 40000+). */
    public static final int PROMPT_NOTIFICATION_BASE = 20000;

    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public NotificationCookieTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            // The && short-circuits: once the session is no longer active, install is never called
            // and the result is false.
            case 0:
                // The caller has already matched the cookie's data claim with the expected device.
                return ((Boolean) ((Function0) first).invoke()) && CookieVerifier.install((List<String>) second);
            case 1:
                postPrompt((Context) second, (Map<String, String>) third, (String) arg);
                return kotlin.Unit.INSTANCE;
            default:
                Context context = (Context) second;
                // The label is read from resources at call time, and arg is passed through
                // unchanged as the upload's still-valid check.
                return ((UploadWorker) first).showNotification(context.getString(R.string.share_sent), (Function0<Boolean>) arg);
        }
    }

    /** Posts the message on its prompt's channel; drops it without a stored device, for another device or of an unknown prompt. */
    private static void postPrompt(Context context, Map<String, String> data, String deviceId) {
        // An exact device id match is required. A push for another device, one without a deviceId
        // key, or any push when no device is stored returns here with nothing posted.
        if (deviceId == null || data == null || !deviceId.equals(data.get(KEY_DEVICE))) return;
        UpgradePrompt prompt = null;
        for (UpgradePrompt p : UpgradePrompt.values()) {
            // The loop keeps the last matching constant. A missing prompt key leaves prompt null,
            // because equals(null) is false for any non-null key.
            if (p.key.equals(data.get(KEY_PROMPT))) prompt = p;
        }
        if (prompt == null) return;
        // Each prompt has its own id; for example, ordinal 2 gives 20002. A later message for the
        // same prompt therefore replaces the earlier notification.
        int id = PROMPT_NOTIFICATION_BASE + prompt.ordinal();
        // MainActivity takes the page through its rb_url whitelist; without one it opens as usual.
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = data.get(KEY_URL);
        if (url != null) open.putExtra("rb_url", url);
        // Using id as the request code keeps one PendingIntent per prompt, and FLAG_UPDATE_CURRENT
        // refreshes its rb_url extra on each new message. FLAG_IMMUTABLE stops other apps from
        // altering the intent.
        PendingIntent tap = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = data.get(KEY_TITLE);
        // prompt.group is used as the channel id, so on Android 8 and later the notification only
        // appears if that channel exists. A missing title falls back to the app name, and a
        // missing body leaves the text empty.
        Notification notification = new Notification.Builder(context, prompt.group)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title != null ? title : context.getString(R.string.app_name))
                .setContentText(data.get(KEY_BODY))
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        try {
            // A null NotificationManager also drops the message without raising an error.
            if (manager != null) manager.notify(id, notification);
        } catch (SecurityException ignored) {
            // Notifications not permitted: the message is dropped.
        }
    }
}
