/** Stand-in for AndroidX WorkManager internals (WorkContinuationImpl); only TaskCallable kinds 6 and default name it, and no app job reaches them. */
package core;

import java.util.Set;

public class ContinuationChain {
    public WorkManagerCore manager;

    public static boolean hasCycles(ContinuationChain chain, Set<String> visited) {
        // Throws instead of walking the chain for cycles.
        throw new UnsupportedOperationException("WorkManager internals are not part of the stand-in");
    }
}
