/** Stand-in for AndroidX core's ViewCompat.requestApplyInsets. */
package viewcompat;

import android.view.View;

public final class InsetsRequester {
    private InsetsRequester() {
    }

    public static void requestApply(View view) {
        view.requestApplyInsets();
    }
}
