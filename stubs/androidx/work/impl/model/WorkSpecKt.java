/** Stand-in for AndroidX WorkManager's WorkSpecKt: {@code generationalId(spec)}. */
package androidx.work.impl.model;

public final class WorkSpecKt {
    private WorkSpecKt() {
    }

    public static WorkGenerationalId generationalId(WorkSpec spec) {
        return new WorkGenerationalId(spec.id, spec.generation);
    }
}
