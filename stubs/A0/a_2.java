/** Stand-in for AndroidX core's HandlerCompat.Api28Impl: {@code b(looper)} = Handler.createAsync. */
package A0;

import android.os.Handler;
import android.os.Looper;

public final class a_2 {
    private a_2() {
    }

    public static Handler b(Looper looper) {
        return Handler.createAsync(looper);
    }
}
