/** Stand-in for AndroidX WorkManager's ListenableWorker base (short name): {@code a} = application context, {@code b} = the worker parameters. */
package q0;

import android.content.Context;

import androidx.work.WorkerParameters;

public abstract class u_2 {
    public final Context a;
    public final WorkerParameters b;

    protected u_2(Context appContext, WorkerParameters params) {
        this.a = appContext;
        this.b = params;
    }
}
