/** Stand-in for AndroidX webkit's peer-creating callable: kind 1 makes the peer of a reply proxy. */
package callbacks;

import java.util.concurrent.Callable;

import app.bridge.ReplyProxyPeer;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class TaggedCallable implements Callable<Object> {
    public final int kind;
    public final Object value;

    public TaggedCallable(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public Object call() {
        if (kind == 1) return new ReplyProxyPeer((JsReplyProxyBoundaryInterface) value);
        throw new IllegalStateException("kind " + kind);
    }
}
