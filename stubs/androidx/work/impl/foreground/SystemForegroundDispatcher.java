/** Stand-in for AndroidX WorkManager's SystemForegroundDispatcher: {@code createStartForegroundIntent} = the start-foreground intent, {@code TAG} = log tag. */
package androidx.work.impl.foreground;

import android.content.Context;
import android.content.Intent;

import androidx.work.ForegroundInfo;
import androidx.work.Logger;
import androidx.work.impl.model.WorkGenerationalId;

public final class SystemForegroundDispatcher {
    public static final String TAG = Logger.tagWithPrefix("SystemFgDispatcher");

    private SystemForegroundDispatcher() {
    }

    public static Intent createStartForegroundIntent(Context context, WorkGenerationalId id, ForegroundInfo info) {
        return new Intent(context, SystemForegroundService.class)
                .setAction("ACTION_START_FOREGROUND")
                .putExtra("KEY_WORKSPEC_ID", id.workSpecId)
                .putExtra("KEY_GENERATION", id.generation)
                .putExtra(SystemForegroundService.KEY_NOTIFICATION_ID, info.notificationId)
                .putExtra(SystemForegroundService.KEY_FOREGROUND_SERVICE_TYPE, info.foregroundServiceType)
                .putExtra(SystemForegroundService.KEY_NOTIFICATION, info.notification);
    }
}
