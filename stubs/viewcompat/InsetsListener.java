/**
 * Stand-in for AndroidX core's WindowInsetsAnimationCompat Impl21 proxy: before API 30 there are
 * no insets animations, so a change of the keyboard inset is reported as an animation that starts
 * and ends at once.
 */
package viewcompat;

import android.view.View;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

import state.ImeAnimationSync;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final View view;
    public final ImeAnimationSync sync;
    private int lastIme = -1;

    public InsetsListener(View view, ImeAnimationSync sync) {
        this.view = view;
        this.sync = sync;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int ime = new WindowInsetsCompat(insets).impl.getInsets(8).bottom;
        // The first dispatch only seeds lastIme, whereas AndroidX's Impl21 runs a timed
        // ValueAnimator from the old insets to the new ones.
        if (lastIme >= 0 && ime != lastIme) {
            sync.onStart(8);
            sync.onProgress(insets);
            sync.onEnd(8);
        }
        lastIme = ime;
        return v.onApplyWindowInsets(insets);
    }
}
