package app.sync;

import android.content.Context;

/**
 * Coroutine body that loads the stored session and fetches the account user, returning both
 * together in one O1.d_2.
 */
public final class DeviceStateLoader extends U1.g_2 implements a2.p_2 {
    public final Context $ctx;

    public DeviceStateLoader(Context context, S1.d_2 continuation) {
        super(2, continuation);
        this.$ctx = context;
    }

    @Override
    public final Object j(Object obj) {
        A2.l_2.y(obj);
        Context context = this.$ctx;
        b2.h_2.b(context);
        return new O1.d_2(DeviceAuth.loadSession(context), DeviceAuth.fetchAccountUser());
    }

    @Override
    public final S1.d_2 g(S1.d_2 continuation, Object obj) {
        // Each continuation gets a fresh instance that carries the same captured context.
        return new DeviceStateLoader(this.$ctx, continuation);
    }

    @Override
    public final Object d(Object scope, Object cont) {
        return ((DeviceStateLoader) g((S1.d_2) cont, (j2.p_2) scope))
                .j(O1.i.a);
    }
}
