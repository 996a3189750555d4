/*
 * Wraps one reply proxy so callers can send JSON text; post lets the proxy's exceptions reach the
 * caller, while postJson absorbs them.
 */
package app.sync;

import app.bridge.ReplyProxyPeer;

/** The reply channel of one page document: posts JSON text back through its reply proxy. */
public final class WebMessagePoster {
    /**
     * Public, so holders can reach the proxy itself.
     */
    public final ReplyProxyPeer reply;

    public WebMessagePoster(ReplyProxyPeer reply) {
        this.reply = reply;
    }

    public void post(String json) {
        reply.postMessage(json);
    }

    /** False when posting throws, so callers can give up on this channel. */
    public Boolean postJson(String json) {
        try {
            post(json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
