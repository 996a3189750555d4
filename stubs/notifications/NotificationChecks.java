/** Stand-in for AndroidX core's NotificationManagerCompat.areNotificationsEnabled (API 24+ path). */
package notifications;

import android.app.NotificationManager;

public final class NotificationChecks {
    private NotificationChecks() {
    }

    public static boolean areNotificationsEnabled(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
