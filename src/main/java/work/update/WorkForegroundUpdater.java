package work.update;

import androidx.work.Logger;
import androidx.work.impl.Processor;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkSpecDao;

/**
 * Holds the processor, task executor and work spec store needed to move work into the foreground.
 */
public final class WorkForegroundUpdater {

  static {
    Logger.tagWithPrefix("WMFgUpdater");
  }

  public final Processor processor;
  public final B0.b_2 taskExecutor;
  public final WorkSpecDao workSpecDao;

  public WorkForegroundUpdater(WorkDatabase workDatabase,
      Processor processor,
      B0.b_2 workTaskExecutor) {
    this.processor = processor;
    this.taskExecutor = workTaskExecutor;
    this.workSpecDao = workDatabase.workSpecDao();
  }

}
