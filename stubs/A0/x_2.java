/** Stand-in for AndroidX WorkManager's WorkTimer listener (short name); only held in a map by unreached internals. */
package A0;

public interface x_2 {
}
