/**
 * Stand-in for AndroidX core-splashscreen's SplashScreen, for its KeepOnScreenCondition
 * (the splash itself is state.ClaimSlot): {@code shouldKeepOnScreen()} holds the splash while true.
 */
package androidx.core.splashscreen;

public final class SplashScreen {
    private SplashScreen() {
    }

    public interface KeepOnScreenCondition {
        boolean shouldKeepOnScreen();
    }
}
