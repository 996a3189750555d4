/** Stand-in for AndroidX WorkManager's RunnableScheduler; only held as a field by the unreached WorkTimer. */
package androidx.work;

/**
 * Declares no methods, while the library's RunnableScheduler has scheduleWithDelay and cancel.
 */
public interface RunnableScheduler {
}
