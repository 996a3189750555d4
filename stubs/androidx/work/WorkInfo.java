/**
 * Stand-in for AndroidX WorkManager's WorkInfo: {@code state} = state code (1 ENQUEUED, 2 RUNNING, 3 SUCCEEDED, 4 FAILED, 5 BLOCKED, 6 CANCELLED);
 * {@code isFinished(state)} = WorkInfo.State.isFinished on a state code: SUCCEEDED (3), FAILED (4) or CANCELLED (6).
 */
package androidx.work;

public final class WorkInfo {
    public final int state;

    public WorkInfo(int state) {
        this.state = state;
    }

    public static boolean isFinished(int state) {
        return state == 3 || state == 4 || state == 6;
    }
}
