/** Stand-in for AndroidX core's WindowInsetsCompat: wraps platform WindowInsets; {@code a} is its Impl. */
package D;

import android.view.WindowInsets;

public final class r0_2 {
    public final p0 a;

    public r0_2(WindowInsets insets) {
        this.a = new p0(insets);
    }

    public WindowInsets toWindowInsets() {
        return a.insets;
    }
}
