/*
 * Called at the start, each step and the end of an insets animation. Only animations whose type
 * mask includes 8 switch imeAnimating, and steps are applied only while it is set; each call that
 * passes its check ends with notifyImeChanged.
 */
package state;

import android.view.View;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

import com.valtenex.app.MainActivity;

/**
 * Two roles under one name. As {@code new ImeAnimationSync(activity, rootView)} it follows the
 * keyboard's insets animations: while one runs it keeps {@code imeAnimating},
 * {@code windowBottom} (keyboard bottom inset) and {@code visibleBottom} (system bars bottom
 * inset) of the activity current and sends the {@code ime} event on each step. As the holder of
 * {@code Prefs.keepScreenOn} it only carries {@code value}.
 */
public final class ImeAnimationSync {
    public final MainActivity activity;
    public final View view;
    /**
     * volatile, so a value written on one thread is seen by readers on other threads.
     */
    public volatile Object value;

    public ImeAnimationSync(MainActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void onStart(int typeMask) {
        if ((typeMask & 8) == 0) return;
        activity.imeAnimating = true;
        activity.notifyImeChanged();
    }

    public void onProgress(WindowInsets insets) {
        if (!activity.imeAnimating) return;
        apply(insets);
        activity.notifyImeChanged();
    }

    public void onEnd(int typeMask) {
        if ((typeMask & 8) == 0) return;
        activity.imeAnimating = false;
        // The last step's insets may not be the final ones, so the end reads them from the view;
        // when null, the previous values stay.
        WindowInsets now = view.getRootWindowInsets();
        if (now != null) apply(now);
        activity.notifyImeChanged();
    }

    private void apply(WindowInsets insets) {
        WindowInsetsCompat.Impl impl = new WindowInsetsCompat(insets).impl;
        activity.visibleBottom = impl.getInsets(135).bottom;
        activity.windowBottom = impl.getInsets(8).bottom;
    }
}
