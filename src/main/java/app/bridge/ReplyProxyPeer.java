/*
 * Wraps one page reply proxy's boundary object so app code can send string replies; postMessage
 * passes the text to the boundary unchanged.
 */
package app.bridge;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/** The app-side peer of a page's reply proxy; one per proxy (see getOrCreatePeer). */
public final class ReplyProxyPeer {
    public final JsReplyProxyBoundaryInterface boundary;

    public ReplyProxyPeer(JsReplyProxyBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    public void postMessage(String message) {
        boundary.postMessage(message);
    }
}
