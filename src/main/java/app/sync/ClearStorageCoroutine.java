package app.sync;

import android.content.Context;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ClearStorageCoroutine extends U1.g_2 implements Function2 {
    public final Context context;

    public ClearStorageCoroutine(Context context, S1.d_2 completion) {
        super(2, completion);
        this.context = context;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        j2.p_2 scope = (j2.p_2) obj;
        // Every invoke builds a fresh instance through g. That instance's body runs at once with
        // Unit, because it has no suspension point.
        ClearStorageCoroutine cVar = (ClearStorageCoroutine) g((S1.d_2) obj2, scope);
        Unit unit = Unit.INSTANCE;
        cVar.j(unit);
        return unit;
    }

    @Override
    public final S1.d_2 g(S1.d_2 completion, Object obj) {
        return new ClearStorageCoroutine(this.context, completion);
    }

    @Override
    public final Object j(Object result) {
        // A failed result passed in is rethrown before any work starts.
        ResultKt.throwOnFailure(result);
        Context ctx = this.context;
        // Uploads the stored push token under the current session epoch.
        DeviceAuth.uploadPushToken(ctx, DeviceAuth.sessionEpoch, new ConcurrencyLimiter(0));
        return Unit.INSTANCE;
    }
}
