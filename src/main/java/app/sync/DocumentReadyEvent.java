package app.sync;

/** A page whose document challenge was answered: its URL and the page generation it belongs to. */
public final class DocumentReadyEvent {
    public final long extras;
    public final String url;

    public DocumentReadyEvent(long id, String url) {
        this.extras = id;
        this.url = url;
    }
}
