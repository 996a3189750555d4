/** Stand-in for AndroidX WorkManager internals (WorkManagerImpl); only TaskCallable kinds 6 and default name it, and no app job reaches them. */
package core;

import android.content.Context;

import androidx.work.impl.WorkDatabase;

import config.WorkConfig;

import java.util.List;

public class WorkManagerCore {
    public Context context;
    public WorkDatabase database;
    public WorkConfig configuration;
    public List<Object> schedulers;
}
