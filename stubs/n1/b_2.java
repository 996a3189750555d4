/**
 * Stand-in for the library base class of app.sync.TypefaceProvider: an object tagged with the
 * kind its subclass passes to the constructor. Nothing else of it is used.
 */
package n1;

public class b_2 {
    public final int kind;

    public b_2(int kind) {
        this.kind = kind;
    }
}
