/** Stand-in for AndroidX window's WindowLayoutInfo: {@code a} = the display features of the window. */
package k0;

import java.util.List;

public final class j_2 {
    public final List<Object> a;

    public j_2(List<Object> displayFeatures) {
        this.a = displayFeatures;
    }
}
