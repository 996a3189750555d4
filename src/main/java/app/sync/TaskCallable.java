/*
 * Packs several unrelated zero-argument tasks into one Function0, chosen by the kind code given at
 * construction. source is cast to whatever type that kind expects, so a mismatched source fails
 * with ClassCastException only when invoke runs. Kinds cover a page check, credential loading and
 * confirmed credential writes, file deletion, negating a nested task, a coroutine-activity check,
 * and enqueuing a continuation chain in one database transaction. Any other kind cancels scheduled
 * jobs, runs a reset statement and reschedules work.
 */
package app.sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkSpecDao;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import kotlin.jvm.internal.Intrinsics;
import config.WorkConfig;
import core.ContinuationChain;
import core.SchedulerDispatch;
import core.WorkManagerCore;
import kotlinx.coroutines.JobKt;
import kotlin.jvm.functions.Function0;
import jobs.JobCleanup;
import jobs.JobSchedulers;
import net.ralmero.android.WorkLimits;
import sql.SharedStatement;
import sqlite.Statement;
import kotlin.coroutines.CoroutineContext;
import work.update.ContinuationEnqueuer;
import kotlin.Unit;

public final class TaskCallable implements Function0 {
    public final Object source;
    /**
     * Selects the branch in invoke: kinds 0 to 6 are handled there, and every other value runs
     * invokeSuspend.
     */
    public final int kind;

    public TaskCallable (int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                PageCurrentCheck pageCheck = (PageCurrentCheck) this.source;
                return pageCheck.invoke();
            case 1:
                SecureCredentialStore secureCredentialStore = (SecureCredentialStore) this.source;
                return secureCredentialStore.loadCredentials();
            case 2:
                CredentialWriter writer = (CredentialWriter) this.source;
                // With no pending entry the result is false and pendingWrites is left untouched.
                PendingRollback pending = writer.entry;
                boolean committed = false;
                if (pending != null) {
                    SecureCredentialStore store = writer.owner;
                    // The write, its read-back and the queue update all run under the store's
                    // shared lock, so no other writer using that lock can slip in between saving
                    // and verifying.
                    synchronized (SecureCredentialStore.lock) {
                        try {
                            String value = pending.blob;
                            boolean written;
                            if (value == null) {
                                written = store.prefs.clearCredentials(null);
                            } else {
                                written = store.prefs.saveCredentials(value);
                            }
                            // A write counts only if storage accepted it and reading back returns
                            // the same string. A null value goes through clearCredentials instead.
                            committed = written && Intrinsics.areEqual(store.prefs.getStoredCredentials(), pending.blob);
                        } catch (Exception e) {}
                        // a write that could not be confirmed stays queued
                        if (committed) {
                            // On failure, including an exception swallowed by the catch, the entry
                            // is replaced by a new one holding the same blob.
                            SecureCredentialStore.pendingWrites.remove((SharedPreferences) store.prefs.value);
                        } else {
                            SecureCredentialStore.pendingWrites.put((SharedPreferences) store.prefs.value, new PendingRollback(pending.blob));
                        }
                    }
                }
                return committed;
            case 3:
                File file = (File) this.source;
                // The result of delete is ignored, so a missing or undeletable file still returns
                // Unit.
                file.delete();
                return Unit.INSTANCE;
            case 4:
                // The nested task must return a Boolean; for example, wrapping a kind 2 task
                // returns true exactly when the write was not committed.
                Object outcome = ((TaskCallable) this.source).invoke();
                return Boolean.valueOf(!((Boolean) outcome).booleanValue());
            case 5:
                // True while the caller's coroutine context is still active.
                return JobKt.isActive((CoroutineContext) this.source);
            case 6:
                ContinuationChain combinedContinuations = (ContinuationChain) this.source;
                String enqueueTag = ContinuationEnqueuer.TAG;
                // Cycles are checked before the transaction opens, so a cyclic chain throws
                // without touching the database.
                if (!ContinuationChain.hasCycles(combinedContinuations, new HashSet<>())) {
                    WorkManagerCore manager = combinedContinuations.manager;
                    WorkDatabase workDatabase = manager.database;
                    WorkConfig configuration = manager.configuration;
                    workDatabase.beginTransaction();
                    boolean isCombinedScheduled;
                    try {
                        // If either call throws, setTransactionSuccessful is skipped and the
                        // finally block ends the transaction as a rollback.
                        WorkLimits.checkLimits(workDatabase, configuration, combinedContinuations);
                        isCombinedScheduled = ContinuationEnqueuer.process(combinedContinuations);
                        workDatabase.setTransactionSuccessful();
                    } finally {
                        workDatabase.endTransaction();
                    }
                    // Schedulers run only after endTransaction and only when process reported
                    // something scheduled, so they read committed rows.
                    if (isCombinedScheduled)
                        SchedulerDispatch.schedule(configuration, manager.database, manager.schedulers);
                    return Unit.INSTANCE;
                } else {
                    throw new IllegalStateException("WorkContinuation has cycles (" + combinedContinuations + ")");
                }
            default:
                return invokeSuspend();
        }
    }

    public final Object invokeSuspend() {
        WorkManagerCore workManagerImpl = (WorkManagerCore) this.source;
        int sdk = Build.VERSION.SDK_INT;
        String tag = JobCleanup.TAG;
        // On SDK 34 and newer, every job from the JobSchedulers handle is cancelled first. On all
        // versions, each job returned by pendingJobs is then cancelled by id; a null or empty list
        // is skipped.
        if (sdk >= 34) {
            JobSchedulers.get(workManagerImpl.context).cancelAll();
        }
        JobScheduler scheduler = (JobScheduler) workManagerImpl.context.getSystemService("jobscheduler");
        ArrayList jobs = JobCleanup.pendingJobs(workManagerImpl.context, scheduler);
        if (jobs != null && !jobs.isEmpty()) {
            for (JobInfo job : (ArrayList<JobInfo>) jobs) {
                JobCleanup.cancelJob(scheduler, job.getId());
            }
        }
        WorkDatabase workDatabase = workManagerImpl.database;
        WorkSpecDao dao = workDatabase.workSpecDao();
        WorkDatabase daoDatabase = dao.db;
        // The nested try blocks end the transaction on failure before the outer block releases the
        // statement and rethrows, so each acquire is matched by one release on both paths.
        daoDatabase.assertNotSuspendingTransaction();
        SharedStatement resetStatement = dao.resetStatement;
        Statement statement = resetStatement.acquire();
        try {
            daoDatabase.beginTransaction();
            try {
                statement.executeUpdate();
                daoDatabase.setTransactionSuccessful();
            } catch (Throwable e) {
                daoDatabase.endTransaction();
                throw e;
            }
            daoDatabase.endTransaction();
        } catch (Throwable e) {
            resetStatement.release(statement);
            throw e;
        }
        resetStatement.release(statement);
        SchedulerDispatch.schedule(workManagerImpl.configuration, workDatabase, workManagerImpl.schedulers);
        return Unit.INSTANCE;
    }
}
