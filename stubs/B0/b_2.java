/** Stand-in for AndroidX WorkManager's TaskExecutor (short name); only held as a field by unreached internals. */
package B0;

public interface b_2 {
}
