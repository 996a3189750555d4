package app.sync;

/**
 * Three separate instances; Absent itself declares no equals override.
 */
public final class Absent extends NetworkState {
    public static final Absent EMPTY = new Absent();
    public static final Absent UNKNOWN = new Absent();
    public static final Absent MISSING = new Absent();
}
