/** Stand-in for AndroidX WorkManager's WorkSpec (short name): {@code id}, {@code b} = state code, {@code generation}. */
package z0;

public final class o_2 {
    public final String id;
    public final int b;
    public final int generation;

    public o_2(String id, int state, int generation) {
        this.id = id;
        this.b = state;
        this.generation = generation;
    }
}
