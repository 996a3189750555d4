/**
 * Stand-in for AppCompatActivity's OnContextAvailableListener, which installs the AppCompat
 * delegate; a plain Activity has no delegate to install.
 */
package host;

import android.app.Activity;
import android.content.Context;

public final class ContextListener {
    public ContextListener(Activity activity) {
    }

    public void onContextAvailable(Context context) {
    }
}
