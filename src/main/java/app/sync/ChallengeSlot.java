package app.sync;

/**
 * Per-request challenge state. Only id, request and persistent are fixed; ChallengeManager mutates
 * the rest.
 */
public final class ChallengeSlot {
    public final long id;
    public final WebMessagePoster request;
    public final boolean persistent;
    public String token;
    public String challenge;
    public long challengeTime;
    public int attempts;
    public boolean solved;
    public boolean verified;
    public boolean used;
    public boolean stale;

    public ChallengeSlot(long id, WebMessagePoster request, boolean persistent) {
        this.id = id;
        this.request = request;
        this.persistent = persistent;
    }
}
