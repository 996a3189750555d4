/** Stand-in for AndroidX core's NotificationManagerCompat: posts through the platform NotificationManager. */
package s;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class C_2 {
    public final NotificationManager manager;

    public C_2(Context context) {
        this.manager = context.getSystemService(NotificationManager.class);
    }

    public void a(int id, Notification notification) {
        manager.notify(null, id, notification);
    }
}
