/** Stand-in for AndroidX core's WindowCompat.setDecorFitsSystemWindows (API 30 path). */
package viewcompat;

import android.view.Window;

public final class DecorFitting {
    private DecorFitting() {
    }

    public static void setDecorFitsSystemWindows(Window window, boolean fits) {
        window.setDecorFitsSystemWindows(fits);
    }
}
