/*
 * Keeps per-work-generation entries in two maps guarded by one lock. Stopping a timer removes both
 * entries for an id.
 */
package work.update;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.utils.TimeLimitExceededListener;

import java.util.HashMap;

public final class WorkTimer {

  public static final String TAG = Logger.tagWithPrefix("WorkTimer");

  public final RunnableScheduler scheduler;
  /**
   * Keyed by WorkGenerationalId; values are read back as TimeLimitExceededListener.
   */
  public final HashMap timeouts = new HashMap();
  public final HashMap listeners = new HashMap();
  public final Object lock = new Object();

  public WorkTimer(RunnableScheduler runnableScheduler) {
    scheduler = runnableScheduler;
  }

  public final void stopTimer(WorkGenerationalId workGenerationId) {
    synchronized (lock) {
      TimeLimitExceededListener listener = (TimeLimitExceededListener) timeouts.remove(workGenerationId);
      // The listeners entry is removed and the stop logged only when a timeouts entry existed;
      // otherwise the call does nothing.
      if (listener != null) {
        Logger.get().debug(TAG, "Stopping timer for " + workGenerationId);
        listeners.remove(workGenerationId);
      }
    }
  }

}
