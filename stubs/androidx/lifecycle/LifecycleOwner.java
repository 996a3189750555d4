/** Stand-in for AndroidX lifecycle's LifecycleOwner: a component whose lifecycle bounds a coroutine scope. */
package androidx.lifecycle;

public interface LifecycleOwner {
    LifecycleCoroutineScope getLifecycleScope();
}
