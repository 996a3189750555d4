/** Stand-in for AndroidX WorkManager's WorkTimer.TimeLimitExceededListener; only held in a map by unreached internals. */
package androidx.work.impl.utils;

/**
 * Declares no methods, while the library's listener has onTimeLimitExceeded.
 */
public interface TimeLimitExceededListener {
}
