/** Stand-in for AndroidX core-splashscreen's Android 12+ implementation (the platform splash plus the same keep-on condition). */
package activitycompat;

import android.app.Activity;

import state.ClaimSlot;

public final class SplashScreenApi31 extends ClaimSlot {
    public SplashScreenApi31(Activity activity) {
        super(activity);
    }
}
