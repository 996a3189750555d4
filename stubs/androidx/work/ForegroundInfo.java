/**
 * Stand-in for AndroidX WorkManager's ForegroundInfo: the notification a running worker shows as a foreground service;
 * {@code notificationId}, {@code foregroundServiceType} (0 when not given) and {@code notification}.
 */
package androidx.work;

import android.app.Notification;

public final class ForegroundInfo {
    public final int notificationId;
    public final int foregroundServiceType;
    public final Notification notification;

    public ForegroundInfo(int notificationId, Notification notification) {
        this(notificationId, notification, 0);
    }

    public ForegroundInfo(int notificationId, Notification notification, int foregroundServiceType) {
        this.notificationId = notificationId;
        this.foregroundServiceType = foregroundServiceType;
        this.notification = notification;
    }
}
