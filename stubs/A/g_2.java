/** Stand-in for AndroidX core-splashscreen's SplashScreen.KeepOnScreenCondition: {@code d()} = shouldKeepOnScreen. */
package A;

public interface g_2 {
    boolean d();
}
