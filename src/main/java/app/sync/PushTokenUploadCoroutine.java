/*
 * Hand-written suspend-lambda body that captures only a Context. invoke makes a fresh instance
 * through create and runs invokeSuspend at once. That calls DeviceAuth.uploadPushToken
 * synchronously and completes with Unit without ever suspending.
 */
package app.sync;

import android.content.Context;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.internal.Intrinsics;

/**
 * Coroutine body that uploads the push token using DefaultValueSupplier(0).
 */
public final class PushTokenUploadCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * create copies this context into each new instance, so every run uploads for the same
     * context.
     */
    public final Context $ctx;

    public PushTokenUploadCoroutine(Context context, Continuation continuation) {
        super(2, continuation);
        this.$ctx = context;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed Result is rethrown before the upload is attempted.
        ResultKt.throwOnFailure(result);
        Context context = this.$ctx;
        Intrinsics.checkNotNull(context);
        // sessionEpoch is read when the body runs, not when the coroutine is created.
        DeviceAuth.uploadPushToken(context, DeviceAuth.sessionEpoch, new DefaultValueSupplier(0));
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new PushTokenUploadCoroutine(this.$ctx, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object cont) {
        // invoke returns the body's result, which is always Unit because the body has no
        // suspension point.
        return ((PushTokenUploadCoroutine) create((CoroutineScope) scope, (Continuation) cont))
                .invokeSuspend(Unit.INSTANCE);
    }
}
