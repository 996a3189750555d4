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
public final class DeviceResetCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context $ctx;

    public DeviceResetCoroutine(Context context, Continuation continuation) {
        super(2, continuation);
        this.$ctx = context;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        Context context = this.$ctx;
        Intrinsics.checkNotNull(context);
        // sessionEpoch is read when the body runs, not when the coroutine is created.
        DeviceAuth.uploadPushToken(context, DeviceAuth.sessionEpoch, new DefaultValueSupplier(0));
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new DeviceResetCoroutine(this.$ctx, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object cont) {
        return ((DeviceResetCoroutine) create((CoroutineScope) scope, (Continuation) cont))
                .invokeSuspend(Unit.INSTANCE);
    }
}
