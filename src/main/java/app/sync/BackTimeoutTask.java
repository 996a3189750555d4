/*
 * Runnable posted once per back event id. It falls back to the activity's own back handling when
 * the entry for that id is still pending at the end of the delay.
 */
package app.sync;

import com.valtenex.app.MainActivity;

public final class BackTimeoutTask implements Runnable {
    public final MainActivity activity;
    public final long id;

    public BackTimeoutTask(MainActivity mainActivity, long id) {
        this.activity = mainActivity;
        this.id = id;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        // Acts only if this id was still pending, so a second run, or one after removal, does
        // nothing.
        if (mainActivity.backTimeouts.remove(Long.valueOf(this.id)) != null) {
            mainActivity.goBackOrExit();
        }
    }
}
