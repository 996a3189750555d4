/** Stand-in for AndroidX WorkManager's WorkerWrapper: {@code workSpec} = its work spec. */
package androidx.work.impl;

import androidx.work.impl.model.WorkSpec;

public final class WorkerWrapper {
    public final WorkSpec workSpec;

    public WorkerWrapper(WorkSpec spec) {
        this.workSpec = spec;
    }
}
