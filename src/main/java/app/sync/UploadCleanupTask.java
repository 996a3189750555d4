/*
 * A coroutine body that deletes an upload worker's shared directory once that worker's own
 * WorkManager entry reports state 6. invoke builds a fresh copy with create and runs invokeSuspend
 * at once, returning Unit. Any failure to look up the state keeps the directory.
 */
package app.sync;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkInfoFuture;
import androidx.work.impl.WorkManagerImpl;

import com.valtenex.app.UploadWorker;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class UploadCleanupTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final UploadWorker worker;

    public UploadCleanupTask(UploadWorker uploadWorker, Continuation continuation) {
        super(2, continuation);
        this.worker = uploadWorker;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        CoroutineScope scope = (CoroutineScope) receiver;
        UploadCleanupTask uploadCleanupTask = (UploadCleanupTask) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        // The body has no suspension point, so running it directly finishes the cleanup before
        // invoke returns. The state lookup below can block the calling thread for up to two
        // seconds.
        uploadCleanupTask.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new UploadCleanupTask(this.worker, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        UploadWorker uploadWorker = this.worker;
        File dir = uploadWorker.getSharedDirectory();
        // A null shared directory means there is nothing to clean.
        if (dir != null) {
            boolean shouldDelete;
            try {
                Context context = uploadWorker.appContext;
                Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
                WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
                UUID id = uploadWorker.workerParams.id;
                Intrinsics.checkNotNullExpressionValue(id, "getId(...)");
                WorkInfoFuture future = workManager.getWorkInfoById(id);
                TimeUnit timeUnit = TimeUnit.SECONDS;
                // This blocks for up to two seconds. A timeout, interruption or lookup error goes
                // to the catch and keeps the files.
                WorkInfo workInfo = (WorkInfo) future.future.get(2L, timeUnit);
                // A missing WorkInfo compares 0 with 6, so the directory is kept.
                shouldDelete = (workInfo != null ? workInfo.state : 0) == 6;
            } catch (Exception ignored) {
                shouldDelete = false;
            }
            if (shouldDelete) {
                // deleteRecursively removes the directory and everything in it; its boolean result
                // is not read.
                FilesKt.deleteRecursively(dir);
            }
        }
        return Unit.INSTANCE;
    }
}
