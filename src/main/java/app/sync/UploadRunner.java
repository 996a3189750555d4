package app.sync;

import android.content.Context;

import androidx.work.ListenableWorker;

import com.valtenex.app.UploadWorker;

import java.io.File;
import java.io.IOException;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body for one upload pass over a job directory; it turns the job's status and the
 * upload outcome into a WorkResult.
 */
public final class UploadRunner extends SuspendLambda implements Function2<Object, Object, Object> {
    public final File file;
    public final long jobId;
    public final UploadWorker worker;
    public final Context context;
    public final String label;
    public final CoroutineContext store;
    public final DoneMarkers prefs;
    public final String token;
    public final UploadProgressStore client;

    public UploadRunner(File file, long jobId, UploadWorker uploadWorker, Context context, String str, CoroutineContext store, DoneMarkers prefs, String str2, UploadProgressStore client, Continuation continuation) {
        super(2, continuation);
        this.file = file;
        this.jobId = jobId;
        this.worker = uploadWorker;
        this.context = context;
        this.label = str;
        this.store = store;
        this.prefs = prefs;
        this.token = str2;
        this.client = client;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        return ((UploadRunner) create(scope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new UploadRunner(this.file, this.jobId, this.worker, this.context, this.label, this.store, this.prefs, this.token, this.client, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        WorkerStatus workerStatus;
        WorkResult workResult;
        ResultKt.throwOnFailure(obj);
        File file = this.file;
        long jobId = this.jobId;
        ListenableWorker worker = this.worker;
        int attempts = worker.workerParams.runAttemptCount;
        DeviceCheckCall contextTask = new DeviceCheckCall(2, this.context, this.label);
        TaskCallable taskCallable2 = new TaskCallable(5, this.store);
        CompletionReceiptWriter completionReceiptWriter = new CompletionReceiptWriter(this.prefs, this.token, file);
        NotificationCookieTask notificationCookieTask = new NotificationCookieTask(worker, this.context, this.client, 2);
        Intrinsics.checkNotNullParameter(file, "dir");
        // Both the status lookup and the check that can downgrade it run under
        // DeviceAuth.stateLock, so the session epoch stays fixed between them.
        synchronized (DeviceAuth.stateLock) {
            WorkerStatus status = UploadTypesKt.workerStatus(jobId, contextTask, taskCallable2);
            // A READY status becomes CANCELLED when the ExpiryCheck fails, meaning taskCallable2
            // reports false or jobId no longer equals DeviceAuth.sessionEpoch.
            workerStatus = (status == WorkerStatus.READY && !((Boolean) notificationCookieTask.invoke(new ExpiryCheck(taskCallable2, jobId))).booleanValue()) ? WorkerStatus.CANCELLED : status;
        }
        int i3 = 1;
        switch (workerStatus.ordinal()) {
            case 0:
                boolean completed = false;
                try {
                    // The call below throws IOException without declaring it; this keeps the handler legal.
                    if (false) {
                        throw (IOException) null;
                    }
                    // If the receipt write throws, the upload is not attempted. The job retries
                    // while attempts is below 2. After that it is STOPPED if taskCallable2 reports
                    // false, otherwise SUCCESS.
                    completionReceiptWriter.invoke();
                } catch (IOException unused) {
                    if (attempts >= 2) {
                        i3 = 0;
                    }
                    return i3 != 0 ? WorkResult.RETRY : !((Boolean) taskCallable2.invoke()).booleanValue() ? WorkResult.STOPPED : WorkResult.SUCCESS;
                }
                // Any exception from the upload counts as not completed.
                try {
                    completed = UploadTypesKt.clearUploadDirectory(file, new TaskCallable(4, taskCallable2));
                } catch (Exception unused2) {
                }
                // With attempts 0 or 1 an incomplete upload retries. From 2 on it reports SUCCESS
                // unless taskCallable2 reports false.
                workResult = completed ? WorkResult.SUCCESS : !((Boolean) taskCallable2.invoke()).booleanValue() ? WorkResult.STOPPED : attempts < 2 ? WorkResult.RETRY : WorkResult.SUCCESS;
                break;
            case 1:
                // Retries while attempts is below 2, then FAILURE.
                if (attempts >= 2) {
                    i3 = 0;
                }
                workResult = i3 != 0 ? WorkResult.RETRY : WorkResult.FAILURE;
                break;
            case 2:
                workResult = ((Boolean) taskCallable2.invoke()).booleanValue() ? WorkResult.SIGNED_OUT : WorkResult.STOPPED;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return workResult;
    }
}
