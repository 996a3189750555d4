/*
 * Immutable value of four ints set once in the constructor; the fields are public for direct
 * reads.
 */
package browser;

/** Hinge position and size in px, relative to the content area. */
public final class HingeRect {
    public final int top;
    public final int left;
    public final int width;
    public final int height;

    public HingeRect(int top, int left, int width, int height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }
}
