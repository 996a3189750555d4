package app.sync;

/** One open container of the lenient JSON scan: its scan state and whether it is an object. */
public final class NavigationAttempt {
    public int count;
    public final boolean active;

    public NavigationAttempt(int count, boolean active) {
        this.count = count;
        this.active = active;
    }
}
