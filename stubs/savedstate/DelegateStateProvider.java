/** Stand-in for AppCompat's saved-state provider registered under "androidx:appcompat": it saves an empty Bundle. */
package savedstate;

import android.app.Activity;
import android.os.Bundle;

public final class DelegateStateProvider {
    public DelegateStateProvider(Activity activity) {
    }

    public Bundle saveState() {
        return new Bundle();
    }
}
