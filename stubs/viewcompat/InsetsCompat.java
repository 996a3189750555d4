/**
 * Stand-in for AndroidX core's ViewCompat.setOnApplyWindowInsetsListener. Below API 30 the compat
 * listener is also kept as a view tag, and the IME-animation emulation stored under
 * tag_window_insets_animation_callback sees every insets dispatch first.
 */
package viewcompat;

import android.os.Build;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.valtenex.app.R;

public final class InsetsCompat {
    private InsetsCompat() {
    }

    public static void setInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        boolean legacy = Build.VERSION.SDK_INT < 30;
        if (legacy) view.setTag(R.id.tag_on_apply_window_listener, listener);
        // A null listener is wrapped too and fails on dispatch, whereas AndroidX clears the view's
        // listener.
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            if (legacy) {
                Object proxy = v.getTag(R.id.tag_window_insets_animation_callback);
                if (proxy instanceof View.OnApplyWindowInsetsListener) {
                    ((View.OnApplyWindowInsetsListener) proxy).onApplyWindowInsets(v, insets);
                }
            }
            return listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).toWindowInsets();
        });
    }
}
