/** Stand-in for kotlinx.coroutines' MutexImpl.CancellableContinuationWithOwner (the mutex's private waiter continuation) as ActionDispatcher's default kind spells it; no app job reaches it. */
package coroutines;

public final class CancellableContinuationWithOwner {
}
