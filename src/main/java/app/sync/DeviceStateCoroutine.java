package app.sync;

import android.content.Context;

import com.valtenex.app.ShareActivity;

/**
 * Coroutine body that loads the stored device credentials through SecureCredentialStore and
 * returns the resulting state.
 */
public final class DeviceStateCoroutine extends U1.g_2 implements a2.p_2 {
    public final ShareActivity $activity;

    public DeviceStateCoroutine(ShareActivity shareActivity, S1.d_2 continuation) {
        super(2, continuation);
        this.$activity = shareActivity;
    }

    @Override
    public final Object j(Object obj) {
        A2.l_2.y(obj);
        // The store is built from the application context, not from the activity itself.
        Context applicationContext = this.$activity.getApplicationContext();
        b2.h_2.d(applicationContext, "getApplicationContext(...)");
        return new SecureCredentialStore(applicationContext).loadCredentials();
    }

    @Override
    public final S1.d_2 g(S1.d_2 continuation, Object obj) {
        return new DeviceStateCoroutine(this.$activity, continuation);
    }

    @Override
    public final Object d(Object scope, Object cont) {
        return ((DeviceStateCoroutine) g((S1.d_2) cont, (j2.p_2) scope))
                .j(O1.i.a);
    }
}
