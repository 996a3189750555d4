package app.sync;

import android.content.Context;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.CoroutineScope;

public final class ClearStorageCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;

    public ClearStorageCoroutine(Context context, Continuation completion) {
        super(2, completion);
        this.context = context;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        // Every invoke builds a fresh instance through g. That instance's body runs at once with
        // Unit, because it has no suspension point.
        ClearStorageCoroutine cVar = (ClearStorageCoroutine) create(scope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        cVar.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new ClearStorageCoroutine(this.context, completion);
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
