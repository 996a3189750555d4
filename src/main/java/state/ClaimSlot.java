/*
 * One class for two unrelated jobs, where the constructor chosen decides which fields matter. The
 * no-argument form leaves activity null, so setKeepOnCondition belongs to the activity form only.
 */
package state;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.splashscreen.SplashScreen;

import app.sync.Claim;

/**
 * Two roles under one name. As {@code new ClaimSlot()} it is the navigation queue: the running
 * session-restoring navigation ({@code current}) and the newest one waiting ({@code pending}),
 * both guarded by the slot's monitor. As {@code new ClaimSlot(activity)} it is the splash screen
 * (AndroidX core-splashscreen's pre-Android-12 implementation; {@code SplashScreenApi31} extends
 * it): the first frames are held back while the keep-on condition holds.
 */
public class ClaimSlot {
    public Claim current;
    public Claim pending;

    public final Activity activity;

    public ClaimSlot() {
        this(null);
    }

    public ClaimSlot(Activity activity) {
        this.activity = activity;
    }

    /** Installs the splash; this app declares no splash theme, so there is no theme to switch. */
    public void install() {
    }

    /** Holds back drawing of the content while {@code condition.shouldKeepOnScreen()} is true. */
    public void setKeepOnCondition(SplashScreen.KeepOnScreenCondition condition) {
        View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Returning false cancels this frame, so nothing is drawn while the condition
                // holds; the condition is asked again before the next frame.
                if (condition.shouldKeepOnScreen()) return false;
                // Once the condition is false the listener removes itself, so a condition that
                // turns true later does not hide the content again.
                content.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }
}
