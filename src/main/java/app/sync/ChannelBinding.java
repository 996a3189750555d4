/*
 * Pairs a WebMessagePoster channel with a nonce string, both fixed at construction.
 */
package app.sync;

public final class ChannelBinding {
    public final WebMessagePoster channel;
    public final String nonce;

    public ChannelBinding(WebMessagePoster channel, String nonce) {
        this.channel = channel;
        this.nonce = nonce;
    }
}
