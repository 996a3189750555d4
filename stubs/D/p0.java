/**
 * Stand-in for AndroidX core's WindowInsetsCompat.Impl over platform WindowInsets:
 * {@code f(typeMask)} = getInsets. Masks use the platform's WindowInsets.Type bits
 * (1 status bars, 2 navigation bars, 4 caption bar, 8 IME, 128 display cutout).
 */
package D;

import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;

public final class p0 {
    public final WindowInsets insets;

    public p0(WindowInsets insets) {
        this.insets = insets;
    }

    @SuppressWarnings("deprecation")
    public v.d_2 f(int typeMask) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets i = insets.getInsets(typeMask);
            return new v.d_2(i.left, i.top, i.right, i.bottom);
        }
        if (typeMask == 8) {
            // Before API 30 the keyboard shows as the part of the bottom inset beyond the stable one.
            return new v.d_2(0, 0, 0, Math.max(0, insets.getSystemWindowInsetBottom() - insets.getStableInsetBottom()));
        }
        return new v.d_2(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }
}
