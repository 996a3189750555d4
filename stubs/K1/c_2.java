/** Stand-in for AndroidX WorkManager's RunnableScheduler (short name); only held as a field by the unreached WorkTimer. */
package K1;

public interface c_2 {
}
