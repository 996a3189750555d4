/*
 * A Function0 whose invoke always returns null, so the commit step has nothing to publish and
 * yields no Uri.
 */
package app.sync;

import kotlin.jvm.functions.Function0;

/** The commit of a download saved as a plain file: nothing to publish and no Uri to open. */
public final class PlainFileCommit implements Function0<Object> {
    public final int kind;

    public PlainFileCommit(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return null;
    }
}
