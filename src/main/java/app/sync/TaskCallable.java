package app.sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.work.impl.WorkDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import blocks.SuspendBlock;
import checks.Checks;
import config.WorkConfig;
import core.ContinuationChain;
import core.SchedulerDispatch;
import core.WorkManagerCore;
import coroutines.Coroutines;
import functions.Thunk;
import jobs.JobCleanup;
import jobs.JobSchedulers;
import model.CounterStore;
import net.ralmero.android.WorkLimits;
import sql.SharedStatement;
import sqlite.Statement;
import tokens.TokenHolder;
import work.update.ContinuationEnqueuer;

/**
 * Runs one of several unrelated jobs chosen by kind. The source must have the type that the kind's
 * branch casts to, or the cast throws ClassCastException.
 */
public final class TaskCallable implements Thunk {
    public final Object source;
    public final int kind;

    public TaskCallable (int i, Object obj) {
        this.kind = i;
        this.source = obj;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                ActivityFetcher activityFetcher = (ActivityFetcher) this.source;
                return (Boolean) activityFetcher.call();
            case 1:
                SecureCredentialStore secureCredentialStore = (SecureCredentialStore) this.source;
                return secureCredentialStore.loadCredentials();
            case 2:
                CounterStore counterStore = (CounterStore) this.source;
                TokenHolder pending = (TokenHolder) counterStore.entry;
                // Stays false when there is no pending entry or when any exception is thrown
                // during the write or the read-back.
                boolean committed = false;
                if (pending != null) {
                    SecureCredentialStore store = (SecureCredentialStore) counterStore.owner;
                    // Holding the lock keeps the write, the read-back and the pendingWrites update
                    // together, so two writers cannot interleave them.
                    synchronized (SecureCredentialStore.LOCK) {
                        try {
                            String value = (String) pending.value;
                            boolean written;
                            if (value == null) {
                                written = store.storage.putNullable(null);
                            } else {
                                written = store.storage.putValue(value);
                            }
                            // A write counts only if storage accepted it and reading back returns
                            // the same string. A null value goes through putNullable instead.
                            committed = written && Checks.same(store.storage.readValue(), (String) pending.value);
                        } catch (Exception e) {}
                        // a write that could not be confirmed stays queued
                        if (committed) {
                            SecureCredentialStore.pendingWrites.remove((SharedPreferences) store.storage.preferences);
                        } else {
                            // Keyed by the preferences instance, so a later unconfirmed value for
                            // the same preferences is recorded under the same key.
                            SecureCredentialStore.pendingWrites.put((SharedPreferences) store.storage.preferences, new PendingWrite((String) pending.value));
                        }
                    }
                }
                return committed;
            case 3:
                File file2 = (File) this.source;
                // The result of delete() is ignored, so a file that is missing or cannot be
                // deleted is not reported.
                file2.delete();
                return O1.i.a;
            case 4:
                // The wrapped call must return a non-null Boolean. Otherwise the cast or the
                // unboxing throws.
                Object outcome = ((TaskCallable) this.source).call();
                return Boolean.valueOf(!((Boolean) outcome).booleanValue());
            case 5:
                // Blocks the calling thread until the block completes.
                return Coroutines.blockingRun((SuspendBlock) this.source);
            case 6:
                ContinuationChain combinedContinuations = (ContinuationChain) this.source;
                String enqueueTag = ContinuationEnqueuer.TAG;
                // A cyclic chain throws before any transaction is opened.
                if (!ContinuationChain.hasCycles(combinedContinuations, new HashSet<>())) {
                    WorkManagerCore manager = combinedContinuations.manager;
                    WorkDatabase workDatabase = manager.database;
                    WorkConfig configuration = manager.configuration;
                    // The limit check and the enqueue share one transaction. If either throws,
                    // endTransaction runs without setTransactionSuccessful and nothing is
                    // committed.
                    workDatabase.beginTransaction();
                    boolean isCombinedScheduled;
                    try {
                        WorkLimits.checkLimits(workDatabase, configuration, combinedContinuations);
                        isCombinedScheduled = ContinuationEnqueuer.process(combinedContinuations);
                        workDatabase.setTransactionSuccessful();
                    } finally {
                        workDatabase.endTransaction();
                    }
                    // Scheduling runs only after the commit, and only when something was
                    // scheduled.
                    if (isCombinedScheduled)
                        SchedulerDispatch.schedule(configuration, manager.database, manager.schedulers);
                    return O1.i.a;
                } else {
                    throw new IllegalStateException("WorkContinuation has cycles (" + combinedContinuations + ")");
                }
            default:
                return invokeSuspend();
        }
    }

    /**
     * Cancels existing jobs, resets the stored state in one transaction, then reschedules. On API
     * 34 and above, cancelAll runs first, followed by cancelling each job that pendingJobs
     * returns.
     */
    public final Object invokeSuspend() {
        WorkManagerCore workManagerImpl = (WorkManagerCore) this.source;
        int i2 = Build.VERSION.SDK_INT;
        String tag = JobCleanup.TAG;
        if (i2 >= 34) {
            JobSchedulers.get(workManagerImpl.context).cancelAll();
        }
        JobScheduler scheduler = (JobScheduler) workManagerImpl.context.getSystemService("jobscheduler");
        ArrayList jobs = JobCleanup.pendingJobs(workManagerImpl.context, scheduler);
        // A null or empty list means there is nothing to cancel.
        if (jobs != null && !jobs.isEmpty()) {
            for (JobInfo job : (ArrayList<JobInfo>) jobs) {
                JobCleanup.cancelJob(scheduler, job.getId());
            }
        }
        WorkDatabase workDatabase = workManagerImpl.database;
        z0.r_2 dao = workDatabase.t();
        WorkDatabase workDatabase2 = dao.db;
        workDatabase2.assertNotSuspendingTransaction();
        SharedStatement resetStatement = dao.resetStatement;
        Statement statement = resetStatement.acquire();
        // The transaction ends before the statement is released on both paths. If executeUpdate
        // throws, the update is not marked successful.
        try {
            workDatabase2.beginTransaction();
            try {
                statement.executeUpdate();
                workDatabase2.setTransactionSuccessful();
            } catch (Throwable th) {
                workDatabase2.endTransaction();
                throw th;
            }
            workDatabase2.endTransaction();
        } catch (Throwable th2) {
            resetStatement.release(statement);
            throw th2;
        }
        resetStatement.release(statement);
        // Reached only after the reset committed. Any exception above skips rescheduling.
        SchedulerDispatch.schedule(workManagerImpl.configuration, workDatabase, workManagerImpl.schedulers);
        return O1.i.a;
    }
}
