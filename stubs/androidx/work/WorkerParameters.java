/** Stand-in for AndroidX WorkManager's WorkerParameters: {@code id}, {@code inputData}, {@code runAttemptCount}. */
package androidx.work;

import java.util.UUID;

public final class WorkerParameters {
    public final UUID id;
    public final Data inputData;
    public final int runAttemptCount;

    public WorkerParameters(UUID id, Data inputData, int runAttemptCount) {
        this.id = id;
        this.inputData = inputData;
        this.runAttemptCount = runAttemptCount;
    }
}
