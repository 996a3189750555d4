/** Stand-in for AndroidX core's HandlerCompat: {@code createAsync(looper)} = Handler.createAsync (the API 28+ path). */
package androidx.core.os;

import android.os.Handler;
import android.os.Looper;

public final class HandlerCompat {
    private HandlerCompat() {
    }

    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
