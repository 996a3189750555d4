/** Stand-in for AndroidX WorkManager's ForegroundInfo fields (short name): {@code a} = notification id, {@code b} = service type, {@code c} = notification. */
package q0;

import android.app.Notification;

public class m_2 {
    public final int a;
    public final int b;
    public final Notification c;

    public m_2(int notificationId, int foregroundServiceType, Notification notification) {
        this.a = notificationId;
        this.b = foregroundServiceType;
        this.c = notification;
    }
}
