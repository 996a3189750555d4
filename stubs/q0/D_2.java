/** Stand-in for AndroidX WorkManager's WorkInfo (short name): {@code l} = state code (1 ENQUEUED, 2 RUNNING, 3 SUCCEEDED, 4 FAILED, 5 BLOCKED, 6 CANCELLED). */
package q0;

import java.util.UUID;

public final class D_2 {
    public final UUID id;
    public final int l;
    public final int runAttemptCount;

    public D_2(UUID id, int state, int runAttemptCount) {
        this.id = id;
        this.l = state;
        this.runAttemptCount = runAttemptCount;
    }

    @Override
    public String toString() {
        return "WorkInfo(" + id + ", state=" + l + ", attempt=" + runAttemptCount + ")";
    }
}
