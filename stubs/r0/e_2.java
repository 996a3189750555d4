/**
 * Stand-in for AndroidX WorkManager's Processor (short name), fields as read: {@code k} = lock,
 * {@code g} = enqueued workers, {@code f_2} = foreground workers, {@code a} = wake lock,
 * {@code b} = context, {@code l} = log tag.
 */
package r0;

import android.content.Context;
import android.os.PowerManager;

import androidx.work.Logger;

import java.util.HashMap;

public final class e_2 {
    public static final String l = Logger.tagWithPrefix("Processor");

    public final Object k = new Object();
    public final HashMap g = new HashMap();
    public final HashMap f_2 = new HashMap();
    public PowerManager.WakeLock a;
    public final Context b;

    public e_2(Context context) {
        this.b = context;
    }
}
