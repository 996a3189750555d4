/** Stand-in for AndroidX window's WindowMetrics and WindowMetricsCalculator: the window's current bounds. */
package windowinfo;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;

import geometry.FoldBounds;

public final class WindowMetricsHolder {
    public static final Calculator calculator = new Calculator();

    public final FoldBounds bounds;

    public WindowMetricsHolder(Rect bounds) {
        this.bounds = new FoldBounds(bounds);
    }

    public static final class Calculator {
        @SuppressWarnings("deprecation")
        public WindowMetricsHolder compute(Activity activity) {
            if (Build.VERSION.SDK_INT >= 30) {
                return new WindowMetricsHolder(activity.getWindowManager().getCurrentWindowMetrics().getBounds());
            }
            // Below API 30 gives the full display at origin even in split screen, unlike
            // AndroidX's window bounds.
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(size);
            return new WindowMetricsHolder(new Rect(0, 0, size.x, size.y));
        }
    }
}
