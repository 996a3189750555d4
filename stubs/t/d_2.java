/** Stand-in for AndroidX core's ContextCompat (short name): {@code b} = startForegroundService. */
package t;

import android.content.Context;
import android.content.Intent;

public final class d_2 {
    private d_2() {
    }

    public static void b(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
