/** Stand-in for AndroidX lifecycle's LifecycleOwnerKt under its shortened name: {@code e(owner)} = lifecycleScope. */
package androidx.lifecycle;

public final class P_2 {
    private P_2() {
    }

    public static o_2 e(LifecycleOwner owner) {
        return LifecycleOwnerKt.getLifecycleScope(owner);
    }
}
