package app.sync;

import android.content.Context;

/**
 * Coroutine body that uploads the push token using DefaultValueSupplier(0).
 */
public final class DeviceResetCoroutine extends U1.g_2 implements a2.p_2 {
    public final Context $ctx;

    public DeviceResetCoroutine(Context context, S1.d_2 continuation) {
        super(2, continuation);
        this.$ctx = context;
    }

    @Override
    public final Object j(Object obj) {
        A2.l_2.y(obj);
        Context context = this.$ctx;
        b2.h_2.b(context);
        // sessionEpoch is read when the body runs, not when the coroutine is created.
        DeviceAuth.uploadPushToken(context, DeviceAuth.sessionEpoch, new DefaultValueSupplier(0));
        return O1.i.a;
    }

    @Override
    public final S1.d_2 g(S1.d_2 continuation, Object obj) {
        return new DeviceResetCoroutine(this.$ctx, continuation);
    }

    @Override
    public final Object d(Object scope, Object cont) {
        return ((DeviceResetCoroutine) g((S1.d_2) cont, (j2.p_2) scope))
                .j(O1.i.a);
    }
}
