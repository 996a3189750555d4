/*
 * Provides two distinct instances, DEFAULT and FALLBACK, each built by passing 0 to the superclass
 * constructor.
 */
package app.sync;

public final class TypefaceProvider extends n1.b_2 {

    public static final TypefaceProvider DEFAULT = new TypefaceProvider();

    public static final TypefaceProvider FALLBACK = new TypefaceProvider();

    public TypefaceProvider() {
        super(0);
    }
}
