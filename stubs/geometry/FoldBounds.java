/** Stand-in for AndroidX window's Bounds: a rectangle in window px. */
package geometry;

import android.graphics.Rect;

public final class FoldBounds {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    /**
     * Bounds requires left <= right and top <= bottom; nothing is checked here.
     */
    public FoldBounds(Rect rect) {
        this.left = rect.left;
        this.top = rect.top;
        this.right = rect.right;
        this.bottom = rect.bottom;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public Rect toRect() {
        return new Rect(left, top, right, bottom);
    }
}
