/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (window-extensions Consumer proxy handler). */
package adapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KClass;

public final class ConsumerHandler implements InvocationHandler {
    public ConsumerHandler(KClass<?> type, Function1<?, Unit> consumer) {
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Every call, accept included, returns null and reaches no consumer. The window library's
        // handler passes accept on to the consumer.
        return null;
    }
}
