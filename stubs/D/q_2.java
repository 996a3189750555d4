/** Stand-in for AndroidX core's OnApplyWindowInsetsListener: {@code c(view, insets)} = onApplyWindowInsets. */
package D;

import android.view.View;

public interface q_2 {
    r0_2 c(View view, r0_2 insets);
}
