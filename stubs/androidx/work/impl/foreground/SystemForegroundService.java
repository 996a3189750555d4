/** Stand-in for AndroidX WorkManager's SystemForegroundService: shows a running worker's notification as a foreground service. */
package androidx.work.impl.foreground;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class SystemForegroundService extends Service {
    public static final String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";
    public static final String KEY_FOREGROUND_SERVICE_TYPE = "KEY_FOREGROUND_SERVICE_TYPE";
    public static final String KEY_NOTIFICATION = "KEY_NOTIFICATION";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action and work extras are ignored here: any intent carrying a notification starts
        // the foreground, unlike WorkManager, which acts by the intent's action.
        Notification notification = intent == null ? null : intent.getParcelableExtra(KEY_NOTIFICATION);
        if (notification == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        int id = intent.getIntExtra(KEY_NOTIFICATION_ID, 0);
        int type = intent.getIntExtra(KEY_FOREGROUND_SERVICE_TYPE, 0);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && type != 0) {
                startForeground(id, notification, type);
            } else {
                startForeground(id, notification);
            }
        } catch (RuntimeException notAllowed) {
            // The worker goes on without a foreground service.
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
