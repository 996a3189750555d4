/** Stand-in for AndroidX WorkManager's ListenableWorker: the worker's context, id, input, attempt count and its Result. */
package androidx.work;

import android.content.Context;

import java.util.UUID;

public abstract class ListenableWorker extends q0.u_2 {

    public ListenableWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    public final Context getApplicationContext() {
        return a;
    }

    public final UUID getId() {
        return b.a;
    }

    public final Data getInputData() {
        return b.b;
    }

    public final int getRunAttemptCount() {
        return b.c;
    }

    /** How a run ended: success, retry (run again later) or failure. */
    public static final class Result {
        static final int SUCCESS = 0, RETRY = 1, FAILURE = 2;
        final int kind;

        private Result(int kind) {
            this.kind = kind;
        }

        public static Result success() {
            return new Result(SUCCESS);
        }

        public static Result retry() {
            return new Result(RETRY);
        }

        public static Result failure() {
            return new Result(FAILURE);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Result && ((Result) o).kind == kind;
        }

        @Override
        public int hashCode() {
            return kind;
        }

        @Override
        public String toString() {
            return kind == SUCCESS ? "Success" : kind == RETRY ? "Retry" : "Failure";
        }
    }
}
