/** Stand-in for AndroidX core's ContextCompat.checkSelfPermission. */
package permissions;

import android.content.Context;
import android.os.Process;

public final class PermissionCompat {
    private PermissionCompat() {
    }

    public static int checkPermission(Context context, String permission) {
        // No null check and no pre-33 notification-permission case, unlike ContextCompat.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
