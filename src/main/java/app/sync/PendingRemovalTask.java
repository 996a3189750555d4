package app.sync;

import com.valtenex.app.MainActivity;

public final class PendingRemovalTask implements Runnable {
    public final MainActivity activity;
    public final long id;

    public PendingRemovalTask(MainActivity mainActivity, long j3) {
        this.activity = mainActivity;
        this.id = j3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        // Acts only if this id was still pending, so a second run, or one after removal, does
        // nothing.
        if (mainActivity.pendingRunnables.remove(Long.valueOf(this.id)) != null) {
            mainActivity.goBackOrExit();
        }
    }
}
