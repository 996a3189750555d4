/** Stand-in for AndroidX WorkManager internals (Schedulers.schedule); only TaskCallable kinds 6 and default name it, and no app job reaches them. */
package core;

import androidx.work.impl.WorkDatabase;

import config.WorkConfig;

import java.util.List;

public final class SchedulerDispatch {
    public static void schedule(WorkConfig configuration, WorkDatabase database, List<Object> schedulers) {
        // Throws instead of handing the work to the schedulers.
        throw new UnsupportedOperationException("WorkManager internals are not part of the stand-in");
    }
}
