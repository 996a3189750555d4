/**
 * Stand-in for AndroidX core's NotificationCompat: its Builder on the platform Notification.Builder (API 26+, channels).
 * The Builder keeps what is set, in its fields or through its setters, and {@link Builder#build} hands it to a
 * platform builder; progress is passed on only when it has a max or is indeterminate.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {
    public static final int VISIBILITY_PRIVATE = Notification.VISIBILITY_PRIVATE;
    @SuppressWarnings("deprecation")
    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;

    private NotificationCompat() {
    }

    public static final class Builder {
        public final Context context;
        public final String channelId;
        /** Holds the small icon and the flag bits set through {@link #setFlag}. */
        public final Notification notification = new Notification();
        public CharSequence contentTitle, contentText;
        public PendingIntent contentIntent;
        public int progressMax, progress;
        public boolean progressIndeterminate;
        public int priority;
        public int visibility = VISIBILITY_PRIVATE;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        /** Limits a text to 5120 characters, as notifications keep no more. */
        public static CharSequence limitCharSequenceLength(CharSequence text) {
            return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
        }

        /** Sets or clears a Notification flag bit (2 ongoing, 8 only alert once, 16 auto cancel). */
        public void setFlag(int flag, boolean on) {
            if (on) {
                notification.flags |= flag;
            } else {
                notification.flags &= ~flag;
            }
        }

        public Builder setSmallIcon(int icon) {
            notification.icon = icon;
            return this;
        }

        /**
         * Stores the title and text as given. AndroidX's setters cut both to 5120 characters with
         * limitCharSequenceLength.
         */
        public Builder setContentTitle(CharSequence title) {
            contentTitle = title;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            contentText = text;
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            contentIntent = intent;
            return this;
        }

        public Builder setVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            progressMax = max;
            this.progress = progress;
            progressIndeterminate = indeterminate;
            return this;
        }

        @SuppressWarnings("deprecation")
        public Notification build() {
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(notification.icon)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .setPriority(priority)
                    .setVisibility(visibility)
                    .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                    .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            // Progress reaches the platform builder only when max is non-zero or the bar is
            // indeterminate. AndroidX always passes it, so its notification also carries a zero
            // progress in its extras.
            if (progressMax != 0 || progressIndeterminate) {
                builder.setProgress(progressMax, progress, progressIndeterminate);
            }
            return builder.build();
        }
    }
}
