/** Stand-in for AndroidX WorkManager's WorkerWrapper (short name): {@code a} = its work spec. */
package r0;

public final class F_2 {
    public final z0.o_2 a;

    public F_2(z0.o_2 spec) {
        this.a = spec;
    }
}
