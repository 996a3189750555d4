/** Stand-in for AndroidX core's WindowInsetsCompat: wraps platform WindowInsets; {@code impl} is its Impl. */
package androidx.core.view;

import android.os.Build;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
    public final Impl impl;

    public WindowInsetsCompat(WindowInsets insets) {
        this.impl = new Impl(insets);
    }

    public WindowInsets toWindowInsets() {
        return impl.insets;
    }

    /**
     * WindowInsetsCompat.Impl over platform WindowInsets: {@code getInsets(typeMask)}. Masks use
     * the platform's WindowInsets.Type bits (1 status bars, 2 navigation bars, 4 caption bar,
     * 8 IME, 128 display cutout).
     */
    public static final class Impl {
        public final WindowInsets insets;

        public Impl(WindowInsets insets) {
            this.insets = insets;
        }

        @SuppressWarnings("deprecation")
        public Insets getInsets(int typeMask) {
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets i = insets.getInsets(typeMask);
                return new Insets(i.left, i.top, i.right, i.bottom);
            }
            if (typeMask == 8) {
                // Before API 30 the keyboard shows as the part of the bottom inset beyond the stable one.
                return new Insets(0, 0, 0, Math.max(0, insets.getSystemWindowInsetBottom() - insets.getStableInsetBottom()));
            }
            // Below API 30, any mask other than 8 alone gets the full system-window insets, so
            // mask 1 (status bars) also gets the bottom navigation inset. AndroidX splits these
            // insets by type.
            return new Insets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
    }
}
