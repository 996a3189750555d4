/*
 * Suspend-lambda body that uploads the push token and captures only a Context. Each invoke makes a
 * new instance through create and runs invokeSuspend directly. The upload therefore happens
 * synchronously on whichever thread calls invoke, and the job completes with Unit.
 */
package app.sync;

import android.content.Context;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.CoroutineScope;

public final class PushTokenUploadJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;

    /**
     * Arity 2 fits it to a CoroutineScope receiver block; completion becomes the continuation it
     * reports to.
     */
    public PushTokenUploadJob(Context context, Continuation completion) {
        super(2, completion);
        this.context = context;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        CoroutineScope scope = (CoroutineScope) receiver;
        // Every invoke builds a fresh instance through create. That instance's body runs at once with
        // Unit, because it has no suspension point.
        PushTokenUploadJob job = (PushTokenUploadJob) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        job.invokeSuspend(unit);
        // invoke returns Unit itself rather than the body's result, so a caller never receives
        // COROUTINE_SUSPENDED from it.
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PushTokenUploadJob(this.context, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed result passed in is rethrown before any work starts.
        ResultKt.throwOnFailure(result);
        Context ctx = this.context;
        // Uploads the stored push token under the current session epoch.
        DeviceAuth.uploadPushToken(ctx, DeviceAuth.sessionEpoch, new DefaultValueSupplier(0));
        return Unit.INSTANCE;
    }
}
