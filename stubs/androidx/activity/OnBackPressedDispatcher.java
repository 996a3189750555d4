/**
 * Stand-in for AndroidX activity's OnBackPressedDispatcher: the last added enabled callback
 * handles back; with none enabled the fallback (the platform's back) runs.
 */
package androidx.activity;

import androidx.lifecycle.LifecycleOwner;

import app.sync.BackPressCallback;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class OnBackPressedDispatcher {
    private final Runnable fallback;
    private final ArrayDeque<BackPressCallback> callbacks = new ArrayDeque<>();

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /**
     * The owner is ignored: the callback is added at once and never removed. AndroidX adds it only
     * once the owner is started and removes it when the owner is destroyed.
     */
    public void addCallback(LifecycleOwner owner, BackPressCallback callback) {
        callbacks.add(callback);
    }

    /** Nothing to update, as a back press reads each callback's state. */
    public void updateEnabledCallbacks() {
    }

    public void onBackPressed() {
        for (Iterator<BackPressCallback> it = callbacks.descendingIterator(); it.hasNext(); ) {
            BackPressCallback cb = it.next();
            if (cb.active) {
                cb.handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
