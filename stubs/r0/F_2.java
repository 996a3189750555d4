/** Stand-in for AndroidX WorkManager's WorkerWrapper (short name): {@code a} = its work spec. */
package r0;

import androidx.work.impl.model.WorkSpec;

public final class F_2 {
    public final WorkSpec a;

    public F_2(WorkSpec spec) {
        this.a = spec;
    }
}
