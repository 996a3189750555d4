/**
 * Stand-in for Firebase's app registry (FirebaseApp's lock and named instances): holds the default
 * instance once the messaging stand-in is first used (App asks it for the push token at start).
 */
package support;

import java.util.HashMap;
import java.util.Map;

public final class PushRegistry {
    public static final Object lock = new Object();
    public static final Map<String, Object> instances = new HashMap<>();

    private PushRegistry() {
    }

    /** Registers the default instance (the name Firebase gives it). */
    public static void registerDefault(Object instance) {
        synchronized (lock) {
            // A second registration silently keeps the first, whereas FirebaseApp.initializeApp
            // throws when the name is taken.
            instances.putIfAbsent("[DEFAULT]", instance);
        }
    }
}
