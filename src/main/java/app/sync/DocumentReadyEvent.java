/*
 * Immutable pair; pageGen lets a receiver compare the event with the current page generation.
 */
package app.sync;

/** A page whose document challenge was answered: its URL and the page generation it belongs to. */
public final class DocumentReadyEvent {
    public final long pageGen;
    public final String url;

    public DocumentReadyEvent(long pageGen, String url) {
        this.pageGen = pageGen;
        this.url = url;
    }
}
