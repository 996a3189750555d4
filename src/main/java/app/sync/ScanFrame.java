/*
 * Holder whose state field can change in place during a scan; isObject is fixed when it is
 * created.
 */
package app.sync;

/** One open container of the lenient JSON scan: its scan state and whether it is an object. */
public final class ScanFrame {
    public int state;
    public final boolean isObject;

    public ScanFrame(int state, boolean isObject) {
        this.state = state;
        this.isObject = isObject;
    }
}
