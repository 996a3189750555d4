/** Stand-in for AndroidX fragment's Fragment: {@code p(requestCode, resultCode, data)} = onActivityResult. */
package O;

import android.content.Intent;

public class o_2 {
    public void p(int requestCode, int resultCode, Intent data) {
    }
}
