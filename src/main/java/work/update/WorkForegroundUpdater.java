/*
 * Bundles the processor, the task executor and the WorkSpecDao taken from the work database. The
 * kind 0 task reads the processor and DAO from it.
 */
package work.update;

import androidx.work.Logger;
import androidx.work.impl.Processor;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

public final class WorkForegroundUpdater {

  static {
    Logger.tagWithPrefix("WMFgUpdater");
  }

  public final Processor processor;
  public final TaskExecutor taskExecutor;
  public final WorkSpecDao workSpecDao;

  public WorkForegroundUpdater(WorkDatabase workDatabase,
      Processor processor,
      TaskExecutor workTaskExecutor) {
    this.processor = processor;
    this.taskExecutor = workTaskExecutor;
    // Taken once at construction and reused for every later lookup.
    this.workSpecDao = workDatabase.workSpecDao();
  }

}
