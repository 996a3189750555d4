/**
 * Stand-in for AndroidX webkit's BoundaryInterfaceReflectionUtil (castToSuppLibClass) and related compat helpers,
 * and (resolveColor) for AndroidX's theme-colour lookup (MaterialColors/ContextCompat).
 */
package webkitboundary;

import android.content.Context;
import android.util.TypedValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class Compat {
    private Compat() {
    }

    /** A proxy of the boundary interface over the handler; null stays null. */
    @SuppressWarnings("unchecked")
    public static <T> T castTo(Class<T> iface, InvocationHandler handler) {
        if (handler == null) return null;
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, handler);
    }

    /** The colour a theme attribute resolves to in the context's theme (0 when unset). */
    public static int resolveColor(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // An unresolved attribute gives 0 here, whereas MaterialColors.getColor throws
        // IllegalArgumentException.
        if (!context.getTheme().resolveAttribute(attr, tv, true)) return 0;
        return tv.resourceId != 0 ? context.getColor(tv.resourceId) : tv.data;
    }
}
