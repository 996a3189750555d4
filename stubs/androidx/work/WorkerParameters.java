/** Stand-in for AndroidX WorkManager's WorkerParameters: {@code a} = work id, {@code b} = input data, {@code c} = run attempt count. */
package androidx.work;

import java.util.UUID;

public final class WorkerParameters {
    public final UUID a;
    public final Data b;
    public final int c;

    public WorkerParameters(UUID id, Data inputData, int runAttemptCount) {
        this.a = id;
        this.b = inputData;
        this.c = runAttemptCount;
    }
}
