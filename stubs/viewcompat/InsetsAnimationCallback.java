/** Stand-in for AndroidX core's WindowInsetsAnimationCompat Impl30 proxy: hands platform insets animations to the IME sync. */
package viewcompat;

import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import java.util.List;

import state.ImeAnimationSync;

public final class InsetsAnimationCallback extends WindowInsetsAnimation.Callback {
    public final ImeAnimationSync sync;

    public InsetsAnimationCallback(ImeAnimationSync sync) {
        // The mode is fixed at DISPATCH_MODE_STOP and onPrepare is not forwarded, whereas AndroidX
        // takes the mode from its callback and forwards onPrepare.
        super(DISPATCH_MODE_STOP);
        this.sync = sync;
    }

    @Override
    public WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation animation, WindowInsetsAnimation.Bounds bounds) {
        sync.onStart(animation.getTypeMask());
        return bounds;
    }

    @Override
    public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> running) {
        sync.onProgress(insets);
        return insets;
    }

    @Override
    public void onEnd(WindowInsetsAnimation animation) {
        sync.onEnd(animation.getTypeMask());
    }
}
