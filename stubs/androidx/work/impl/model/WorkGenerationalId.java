/** Stand-in for AndroidX WorkManager's WorkGenerationalId: {@code workSpecId}, {@code generation}. */
package androidx.work.impl.model;

public final class WorkGenerationalId {
    public final String workSpecId;
    public final int generation;

    public WorkGenerationalId(String id, int generation) {
        this.workSpecId = id;
        this.generation = generation;
    }
}
