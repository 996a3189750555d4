/**
 * Stand-in for AndroidX WorkManager's ListenableWorker: the worker's context, id, input, attempt count and its Result;
 * {@code appContext} = application context, {@code workerParams} = the worker parameters.
 */
package androidx.work;

import android.content.Context;

import java.util.UUID;

public abstract class ListenableWorker {
    public final Context appContext;
    public final WorkerParameters workerParams;

    public ListenableWorker(Context appContext, WorkerParameters params) {
        this.appContext = appContext;
        this.workerParams = params;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final UUID getId() {
        return workerParams.id;
    }

    public final Data getInputData() {
        return workerParams.inputData;
    }

    public final int getRunAttemptCount() {
        return workerParams.runAttemptCount;
    }

    /** How a run ended: success, retry (run again later) or failure. */
    public static final class Result {
        static final int SUCCESS = 0, RETRY = 1, FAILURE = 2;
        /**
         * The kind is all a result holds, with no output Data, so any two successes are equal.
         * WorkManager's Success and Failure carry output Data, which equals also compares.
         */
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
