/** Stand-in for the ListenableFuture WorkManager returns from getWorkInfoById: {@code future} = the future. */
package androidx.work.impl;

import java.util.concurrent.Future;

public final class WorkInfoFuture {
    public final Future future;

    public WorkInfoFuture(Future future) {
        this.future = future;
    }
}
