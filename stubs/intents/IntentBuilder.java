/** Stand-in for AndroidX browser's CustomTabsIntent.Builder: a VIEW intent marked as a custom tab, without start animations. */
package intents;

import android.content.Intent;
import android.os.Bundle;

import state.CounterStore;

public final class IntentBuilder {
    public static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    /** {@code first}: the Intent; {@code second}: the start-animation options (none). */
    public CounterStore build() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Bundle extras = new Bundle();
        extras.putBinder(EXTRA_SESSION, null);
        intent.putExtras(extras);
        return new CounterStore(intent, null);
    }
}
