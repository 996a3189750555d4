/** Stand-in for AndroidX core's Insets: {@code a} left, {@code b} top, {@code c} right, {@code d} bottom, in px. */
package v;

public final class d_2 {
    public final int a;
    public final int b;
    public final int c;
    public final int d;

    public d_2(int left, int top, int right, int bottom) {
        this.a = left;
        this.b = top;
        this.c = right;
        this.d = bottom;
    }
}
