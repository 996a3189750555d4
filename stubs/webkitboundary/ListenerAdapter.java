/**
 * Stand-in for AndroidX webkit's BoundaryInterfaceReflectionUtil.createInvocationHandlerFor: forwards
 * each call to the delegate's method of the same name and parameter types.
 */
package webkitboundary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ListenerAdapter implements InvocationHandler {
    public final Object delegate;

    public ListenerAdapter(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Method target = delegate.getClass().getMethod(method.getName(), method.getParameterTypes());
        target.setAccessible(true);
        try {
            return target.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
