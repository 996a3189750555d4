/**
 * Stand-in for WebView's reply proxy of one page document: records what the app posts back and
 * keeps the app-side peer it is given, so the same proxy always maps to the same peer.
 */
package webkitcompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class PageReplyProxy implements JsReplyProxyBoundaryInterface {
    public final List<String> posted = new ArrayList<>();
    private Object peer;

    @Override
    public synchronized void postMessage(String message) {
        // The message is only recorded, whereas WebView delivers it to the posting page's
        // onmessage handler.
        posted.add(message);
    }

    @Override
    public synchronized Object getOrCreatePeer(Callable<Object> creationCallable) {
        if (peer == null) {
            try {
                peer = creationCallable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return peer;
    }
}
