/*
 * Bundles an activity, its saved state and a navigation guard so that session-result handling can
 * reset activity fields. refreshState clears only pageLoaded. resetState also drops the last
 * internal URL and the login page kept during restore, so later navigation has no old target to
 * return to.
 */
package app.download;

import android.os.Bundle;

import com.valtenex.app.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * The activity side of ValueHolder.handleSessionResult: the activity, the saved state a
 * continued navigation may restore, and whether the activity may still navigate.
 */
public final class SessionResultTarget {
    public final MainActivity activity;
    public final Bundle savedState;
    public final Function0 canNavigate;

    public SessionResultTarget(MainActivity activity, Bundle savedState, Function0 canNavigate) {
        this.activity = activity;
        this.savedState = savedState;
        this.canNavigate = canNavigate;
    }

    /** The device was forgotten, the session kept: the page has to settle again. */
    public void refreshState() {
        activity.pageLoaded = false;
    }

    /** Device and session cookie were dropped: nothing of the old session is returned to. */
    public void resetState() {
        activity.pageLoaded = false;
        // Cleared together with lastInternalUrl, so nothing from the old session is left to
        // restore.
        activity.lastInternalUrl = null;
        activity.loginPageDuringRestore = null;
    }
}
