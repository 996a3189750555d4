/*
 * A coroutine body that turns one upload worker run into a WorkResult. Under DeviceAuth.stateLock
 * it derives a WorkerStatus from the epoch, a device check and the caller-active check. For one
 * status it invokes the CompletionReceiptWriter and then clears the upload directory. For the
 * others it picks RETRY, FAILURE, SIGNED_OUT or STOPPED from runAttemptCount and callerActive.
 * invoke creates a fresh copy and returns what invokeSuspend returns.
 */
package app.sync;

import android.content.Context;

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

public final class UploadRunner extends SuspendLambda implements Function2<Object, Object, Object> {
    public final File dir;
    public final long epoch;
    public final UploadWorker worker;
    public final Context context;
    public final String deviceId;
    public final CoroutineContext callerContext;
    public final DoneMarkers doneMarkers;
    public final String workId;
    public final UploadProgressStore progress;

    public UploadRunner(File dir, long epoch, UploadWorker worker, Context context, String deviceId, CoroutineContext callerContext, DoneMarkers doneMarkers, String workId, UploadProgressStore progress, Continuation continuation) {
        super(2, continuation);
        this.dir = dir;
        this.epoch = epoch;
        this.worker = worker;
        this.context = context;
        this.deviceId = deviceId;
        this.callerContext = callerContext;
        this.doneMarkers = doneMarkers;
        this.workId = workId;
        this.progress = progress;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        CoroutineScope scope = (CoroutineScope) receiver;
        return ((UploadRunner) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new UploadRunner(this.dir, this.epoch, this.worker, this.context, this.deviceId, this.callerContext, this.doneMarkers, this.workId, this.progress, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        WorkerStatus workerStatus;
        WorkResult workResult;
        ResultKt.throwOnFailure(result);
        long epoch = this.epoch;
        // runAttemptCount is WorkManager's count of earlier attempts for this work. Values 0 and 1
        // allow a retry, and 2 or more stop retrying.
        int attempts = worker.workerParams.runAttemptCount;
        // callerActive, built over callerContext, is invoked below as a Boolean each time an
        // outcome depends on whether the caller is still active.
        DeviceCheckCall deviceCheck = new DeviceCheckCall(2, this.context, this.deviceId);
        TaskCallable callerActive = new TaskCallable(5, this.callerContext);
        CompletionReceiptWriter completionReceiptWriter = new CompletionReceiptWriter(this.doneMarkers, this.workId, dir);
        NotificationCookieTask notificationCookieTask = new NotificationCookieTask(worker, this.context, this.progress, 2);
        // A null dir fails here, before the lock is taken or any status is computed.
        Intrinsics.checkNotNullParameter(dir, "dir");
        // The status and the epoch recheck run together under one lock, so code that takes the
        // same lock cannot run between the two checks.
        synchronized (DeviceAuth.stateLock) {
            WorkerStatus status = UploadTypesKt.workerStatus(epoch, deviceCheck, callerActive);
            // A READY status becomes CANCELLED when the EpochCheck fails, meaning callerActive
            // reports false or epoch no longer equals DeviceAuth.sessionEpoch.
            workerStatus = (status == WorkerStatus.READY && !((Boolean) notificationCookieTask.invoke(new EpochCheck(callerActive, epoch))).booleanValue()) ? WorkerStatus.CANCELLED : status;
        }
        int retry = 1;
        // This branches on ordinal, so the case numbers follow WorkerStatus declaration order; an
        // ordinal above 2 throws NoWhenBranchMatchedException.
        switch (workerStatus.ordinal()) {
            case 0:
                boolean completed = false;
                try {
                    // The call below throws IOException without declaring it; this keeps the handler legal.
                    if (false) {
                        throw (IOException) null;
                    }
                    // If the receipt write throws, the upload is not attempted. The job retries
                    // while attempts is below 2. After that it is STOPPED if callerActive reports
                    // false, otherwise SUCCESS.
                    completionReceiptWriter.invoke();
                } catch (IOException ignored) {
                    if (attempts >= 2) {
                        retry = 0;
                    }
                    // callerActive is read only once attempts reach 2; earlier attempts return
                    // RETRY without it.
                    return retry != 0 ? WorkResult.RETRY : !((Boolean) callerActive.invoke()).booleanValue() ? WorkResult.STOPPED : WorkResult.SUCCESS;
                }
                try {
                    // completed stays false if clearing throws, so an exception is treated like an
                    // incomplete clear. callerActive is handed to the clear wrapped in a
                    // TaskCallable.
                    completed = UploadTypesKt.clearUploadDirectory(dir, new TaskCallable(4, callerActive));
                } catch (Exception ignored) {
                }
                // With attempts 0 or 1 an incomplete upload retries. From 2 on it reports SUCCESS
                // unless callerActive reports false.
                workResult = completed ? WorkResult.SUCCESS : !((Boolean) callerActive.invoke()).booleanValue() ? WorkResult.STOPPED : attempts < 2 ? WorkResult.RETRY : WorkResult.SUCCESS;
                break;
            case 1:
                // For example, attempts 0 or 1 give RETRY, and 2 or more give FAILURE, whatever
                // callerActive reports.
                if (attempts >= 2) {
                    retry = 0;
                }
                workResult = retry != 0 ? WorkResult.RETRY : WorkResult.FAILURE;
                break;
            case 2:
                // This status never retries. It gives SIGNED_OUT while callerActive is true and
                // STOPPED once it is false.
                workResult = ((Boolean) callerActive.invoke()).booleanValue() ? WorkResult.SIGNED_OUT : WorkResult.STOPPED;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return workResult;
    }
}
