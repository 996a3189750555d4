/** Stand-in for AndroidX lifecycle's LifecycleOwner: a component whose lifecycle bounds a coroutine scope. */
package androidx.lifecycle;

public interface LifecycleOwner {
    o_2 getLifecycleScope();
}
