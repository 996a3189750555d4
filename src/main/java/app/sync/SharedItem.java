/*
 * Immutable pair of a display name and the guarded task that opens the item's content stream.
 */
package app.sync;

/** One shared item being staged: its display name and the task that opens its stream. */
public final class SharedItem {
    /** The display name. */
    public final String displayName;
    public final GuardedTask openStream;

    public SharedItem(String displayName, GuardedTask openStream) {
        this.displayName = displayName;
        this.openStream = openStream;
    }
}
