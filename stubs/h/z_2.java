/** Stand-in for AppCompat's AppCompatDelegateImpl: {@code m} = its window, {@code q} = close the panel of a menu. */
package h;

import android.view.Window;

public class z_2 {
    public Window m;

    public void q(k.n_2 menu) {
    }
}
