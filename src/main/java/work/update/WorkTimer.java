package work.update;

import androidx.work.Logger;
import androidx.work.impl.model.WorkGenerationalId;

import java.util.HashMap;

public final class WorkTimer {

  public static final String TAG = Logger.tagWithPrefix("WorkTimer");

  public final K1.c_2 scheduler;
  public final HashMap timeouts = new HashMap();
  public final HashMap listeners = new HashMap();
  public final Object lock = new Object();

  public WorkTimer(K1.c_2 runnableScheduler) {
    scheduler = runnableScheduler;
  }

  /**
   * An unknown id does nothing. The listener entry is removed only when a timeout entry existed,
   * and both maps change under one lock.
   */
  public final void stopTimer(WorkGenerationalId workGenerationId) {
    synchronized (lock) {
      A0.x_2 listener = (A0.x_2) timeouts.remove(workGenerationId);
      if (listener != null) {
        Logger.get().debug(TAG, "Stopping timer for " + workGenerationId);
        listeners.remove(workGenerationId);
      }
    }
  }

}
