/**
 * Stand-in for AndroidX fragment's FragmentManager: {@code C} = launched intent senders,
 * {@code c} = fragment store, {@code J()} = execute pending actions. The app has no fragments.
 */
package O;

import java.util.ArrayDeque;

public class D_2 {
    public final ArrayDeque<A_2> C = new ArrayDeque<>();
    public final z0.i c = new z0.i();

    public boolean J() {
        return false;
    }
}
