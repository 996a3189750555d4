/** Stand-in for AndroidX WorkManager internals (the enqueue limit check); only TaskCallable kinds 6 and default name it, and no app job reaches them. */
package net.ralmero.android;

import androidx.work.impl.WorkDatabase;

import config.WorkConfig;

import core.ContinuationChain;

public final class WorkLimits {
    /**
     * Always throws UnsupportedOperationException, where the real check passes when within limits.
     */
    public static void checkLimits(WorkDatabase database, WorkConfig configuration, ContinuationChain chain) {
        throw new UnsupportedOperationException("WorkManager internals are not part of the stand-in");
    }
}
