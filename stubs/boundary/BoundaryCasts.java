/** Stand-in for AndroidX webkit's BoundaryInterfaceReflectionUtil.castToSuppLibClass (same as Compat.castTo). */
package boundary;

import java.lang.reflect.InvocationHandler;

import webkitboundary.Compat;

public final class BoundaryCasts {
    private BoundaryCasts() {
    }

    public static <T> T castTo(Class<T> iface, InvocationHandler handler) {
        return Compat.castTo(iface, handler);
    }
}
