package app.sync;

/**
 * Per-request challenge state. Only epoch, channel and restored are fixed; ChallengeManager mutates
 * the rest.
 */
public final class ChallengeSlot {
    public final long epoch;
    public final WebMessagePoster channel;
    public final boolean restored;
    public String url;
    public String challenge;
    public long challengeGen;
    public int attempts;
    public boolean committed;
    public boolean completed;
    public boolean used;
    public boolean stale;

    public ChallengeSlot(long epoch, WebMessagePoster channel, boolean restored) {
        this.epoch = epoch;
        this.channel = channel;
        this.restored = restored;
    }
}
