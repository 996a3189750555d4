/** Stand-in for the Runnable that kotlinx-coroutines-android's HandlerContext posts; only ActionDispatcher kind 2 names it, and no app job reaches it. */
package A0;

public abstract class l_2 implements Runnable {
}
