/** Stand-in for AndroidX WorkManager's WorkInfo (short name): {@code l} = state code (1 ENQUEUED, 2 RUNNING, 3 SUCCEEDED, 4 FAILED, 5 BLOCKED, 6 CANCELLED). */
package q0;

public final class D_2 {
    public final int l;

    public D_2(int state) {
        this.l = state;
    }
}
