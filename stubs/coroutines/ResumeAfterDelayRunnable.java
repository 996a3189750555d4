/** Stand-in for the Runnable that kotlinx-coroutines-android's HandlerContext posts in scheduleResumeAfterDelay; only ActionDispatcher kind 2 names it, and no app job reaches it. */
package coroutines;

public abstract class ResumeAfterDelayRunnable implements Runnable {
}
