/** Stand-in for AndroidX WorkManager's WakeLocks (short name): {@code a(ctx, tag)} = a new partial wake lock. */
package A0;

import android.content.Context;
import android.os.PowerManager;

public final class p_2 {
    private p_2() {
    }

    public static PowerManager.WakeLock a(Context context, String tag) {
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorkManager: " + tag);
    }
}
