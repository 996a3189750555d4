/** Stand-in for AndroidX core's ContextCompat.checkSelfPermission. */
package t;

import android.content.Context;
import android.os.Process;

public class e_2 {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
