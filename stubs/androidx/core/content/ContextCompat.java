/** Stand-in for AndroidX core's ContextCompat: permission check and foreground service start on the platform Context. */
package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Calls the API 26 method on every API level. AndroidX calls startService below API 26.
        context.startForegroundService(intent);
    }
}
