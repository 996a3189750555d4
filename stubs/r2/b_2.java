/** Stand-in for the waiter continuation of kotlinx.coroutines' MutexImpl as ActionDispatcher's default kind spells it; no app job reaches it. */
package r2;

public final class b_2 {
}
