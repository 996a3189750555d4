/**
 * Stand-in for the library base class of app.sync.TypefaceProvider: only its constructor, which
 * takes the kind its subclass passes, is used.
 */
package n1;

public class b_2 {
    public b_2(int kind) {
    }
}
