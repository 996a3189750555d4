/** Stand-in for AndroidX WorkManager internals (EnqueueRunnable); only TaskCallable kinds 6 and default name it, and no app job reaches them. */
package work.update;

import core.ContinuationChain;

public final class ContinuationEnqueuer {
    public static final String TAG = "EnqueueRunnable";

    /**
     * Always throws, unlike WorkManager, which enqueues the chain.
     */
    public static boolean process(ContinuationChain chain) {
        throw new UnsupportedOperationException("WorkManager internals are not part of the stand-in");
    }
}
