/** Stand-in for AndroidX lifecycle-runtime-ktx's LifecycleOwnerKt: the owner's lifecycle-bound coroutine scope. */
package androidx.lifecycle;

public final class LifecycleOwnerKt {
    private LifecycleOwnerKt() {
    }

    public static LifecycleCoroutineScope getLifecycleScope(LifecycleOwner owner) {
        return owner.getLifecycleScope();
    }
}
