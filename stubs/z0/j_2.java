/** Stand-in for AndroidX WorkManager's WorkGenerationalId (short name): {@code a} = work spec id, {@code b} = generation. */
package z0;

public final class j_2 {
    public final String a;
    public final int b;

    public j_2(String id, int generation) {
        this.a = id;
        this.b = generation;
    }
}
