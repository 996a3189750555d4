/** Stand-in for AndroidX savedstate's SavedStateRegistry: named providers whose Bundles go into the saved instance state. */
package savedstate;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StateRegistry {
    private final LinkedHashMap<String, DelegateStateProvider> providers = new LinkedHashMap<>();

    public void register(String key, DelegateStateProvider provider) {
        if (providers.containsKey(key)) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
        providers.put(key, provider);
    }

    /** Each provider's state under its key. */
    public Bundle save() {
        // Only registered providers are saved, while SavedStateRegistry also carries restored
        // state not yet consumed.
        Bundle out = new Bundle();
        for (Map.Entry<String, DelegateStateProvider> e : providers.entrySet()) {
            out.putBundle(e.getKey(), e.getValue().saveState());
        }
        return out;
    }
}
