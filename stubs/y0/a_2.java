/** Stand-in for AndroidX WorkManager's SystemForegroundDispatcher (short name): {@code b} = the start-foreground intent, {@code k} = log tag. */
package y0;

import android.content.Context;
import android.content.Intent;

import androidx.work.ForegroundInfo;
import androidx.work.Logger;
import androidx.work.impl.foreground.SystemForegroundService;
import androidx.work.impl.model.WorkGenerationalId;

public final class a_2 {
    public static final String k = Logger.tagWithPrefix("SystemFgDispatcher");

    private a_2() {
    }

    public static Intent b(Context context, WorkGenerationalId id, ForegroundInfo info) {
        return new Intent(context, SystemForegroundService.class)
                .setAction("ACTION_START_FOREGROUND")
                .putExtra("KEY_WORKSPEC_ID", id.workSpecId)
                .putExtra("KEY_GENERATION", id.generation)
                .putExtra(SystemForegroundService.KEY_NOTIFICATION_ID, info.notificationId)
                .putExtra(SystemForegroundService.KEY_FOREGROUND_SERVICE_TYPE, info.foregroundServiceType)
                .putExtra(SystemForegroundService.KEY_NOTIFICATION, info.notification);
    }
}
