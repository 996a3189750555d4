/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (window-extensions listener subscription). */
package adapter;

import java.lang.reflect.Method;

public final class ConsumerSubscription {
    /**
     * Keeps none of its arguments and has no dispose, unlike the library's subscription, whose
     * dispose calls remove.
     */
    public ConsumerSubscription(Method remove, Object component, Object consumer) {
    }
}
