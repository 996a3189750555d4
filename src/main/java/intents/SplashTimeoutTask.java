/*
 * Holds its kind and activity and, when run, only clears the activity's keepSplash flag, so
 * running it more than once changes nothing further.
 */
package intents;

import com.valtenex.app.MainActivity;

/** Kind 4: the load timeout posted by onCreate; the splash is not kept any longer. */
public final class SplashTimeoutTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public SplashTimeoutTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.keepSplash = false;
    }
}
