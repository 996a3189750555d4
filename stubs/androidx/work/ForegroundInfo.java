/** Stand-in for AndroidX WorkManager's ForegroundInfo: the notification a running worker shows as a foreground service. */
package androidx.work;

import android.app.Notification;

public final class ForegroundInfo extends q0.m_2 {

    public ForegroundInfo(int notificationId, Notification notification) {
        super(notificationId, 0, notification);
    }

    public ForegroundInfo(int notificationId, Notification notification, int foregroundServiceType) {
        super(notificationId, foregroundServiceType, notification);
    }
}
