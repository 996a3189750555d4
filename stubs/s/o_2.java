/**
 * Stand-in for AndroidX core's NotificationCompat.Builder, with the members the download
 * notifications use, built on the platform's android.app.Notification.Builder.
 */
package s;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class o_2 {
    public final Context context;
    public final String channelId;
    /** Holds the small icon and the flag bits set through {@link #c}. */
    public final Notification v = new Notification();
    /** Content title and text. */
    public CharSequence e, f;
    /** Content intent. */
    public PendingIntent g;
    /** Progress max, progress, indeterminate. */
    public int m, n;
    public boolean o;
    /** Priority. */
    public int s;

    public o_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Limits a text to 5120 characters, as notifications keep no more. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    /** Sets or clears a Notification flag bit (2 ongoing, 8 only alert once, 16 auto cancel). */
    public void c(int flag, boolean on) {
        if (on) {
            v.flags |= flag;
        } else {
            v.flags &= ~flag;
        }
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(v.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setPriority(s)
                .setOngoing((v.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((v.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((v.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        if (m != 0 || o) {
            builder.setProgress(m, n, o);
        }
        return builder.build();
    }
}
