/** Stand-in for AndroidX WorkManager internals (SystemJobScheduler's job cleanup); only TaskCallable kinds 6 and default name it, and no app job reaches them. */
package jobs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.ArrayList;

public final class JobCleanup {
    public static final String TAG = "SystemJobScheduler";

    /**
     * Always throws UnsupportedOperationException, where SystemJobScheduler lists the app's
     * pending jobs.
     */
    public static ArrayList<JobInfo> pendingJobs(Context context, JobScheduler scheduler) {
        throw new UnsupportedOperationException("WorkManager internals are not part of the stand-in");
    }

    public static void cancelJob(JobScheduler scheduler, int id) {
        throw new UnsupportedOperationException("WorkManager internals are not part of the stand-in");
    }
}
