/** Stand-in for AndroidX fragment's FragmentStore: {@code c(who)} = the active fragment with that id. */
package z0;

import java.util.HashMap;

public class i {
    public final HashMap<String, O.o_2> active = new HashMap<>();

    public O.o_2 c(String who) {
        return active.get(who);
    }
}
