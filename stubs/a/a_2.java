/** Stand-in for AndroidX WorkManager's WorkSpecKt (short name): {@code l(spec)} = generationalId. */
package a;

public final class a_2 {
    private a_2() {
    }

    public static z0.j_2 l(z0.o_2 spec) {
        return new z0.j_2(spec.id, spec.generation);
    }
}
