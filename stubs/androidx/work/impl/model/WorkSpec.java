/** Stand-in for AndroidX WorkManager's WorkSpec: {@code id}, {@code state} = state code, {@code generation}. */
package androidx.work.impl.model;

public final class WorkSpec {
    public final String id;
    public final int state;
    public final int generation;

    public WorkSpec(String id, int state, int generation) {
        this.id = id;
        this.state = state;
        this.generation = generation;
    }
}
