/** Stand-in for AndroidX WorkManager internals (the JobScheduler lookup); only TaskCallable kinds 6 and default name it, and no app job reaches them. */
package jobs;

import android.app.job.JobScheduler;
import android.content.Context;

public final class JobSchedulers {
    public static JobScheduler get(Context context) {
        return context.getSystemService(JobScheduler.class);
    }
}
