/**
 * Stand-in for AndroidX WorkManager's Processor, fields as read: {@code lock},
 * {@code enqueuedWorkMap} = enqueued workers, {@code foregroundWorkMap} = foreground workers,
 * {@code foregroundWakeLock} = wake lock, {@code appContext} = context, {@code TAG} = log tag.
 */
package androidx.work.impl;

import android.content.Context;
import android.os.PowerManager;

import androidx.work.Logger;

import java.util.HashMap;

public final class Processor {
    public static final String TAG = Logger.tagWithPrefix("Processor");

    public final Object lock = new Object();
    public final HashMap enqueuedWorkMap = new HashMap();
    public final HashMap foregroundWorkMap = new HashMap();
    public PowerManager.WakeLock foregroundWakeLock;
    public final Context appContext;

    public Processor(Context context) {
        this.appContext = context;
    }
}
