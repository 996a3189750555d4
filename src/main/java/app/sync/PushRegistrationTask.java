package app.sync;

import android.content.Context;

import com.valtenex.app.RbMessagingService;

/**
 * Coroutine body that hands the stored device id to a NotificationCookieTask. The id is null when
 * no credentials are Present.
 */
public final class PushRegistrationTask extends U1.g_2 implements a2.p_2 {
    public final Context contextField;
    public final RbMessagingService service;
    public final p.b_2 store;

    public PushRegistrationTask(Context context, RbMessagingService rbMessagingService, p.b_2 store, S1.d_2 continuation) {
        super(2, continuation);
        this.contextField = context;
        this.service = rbMessagingService;
        this.store = store;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        j2.p_2 scope = (j2.p_2) obj;
        PushRegistrationTask pushRegistrationTask = (PushRegistrationTask) g((S1.d_2) obj2, scope);
        O1.i unit = O1.i.a;
        // The result of j is discarded; d always returns unit.
        pushRegistrationTask.j(unit);
        return unit;
    }

    @Override
    public final S1.d_2 g(S1.d_2 continuation, Object obj) {
        return new PushRegistrationTask(this.contextField, this.service, this.store, continuation);
    }

    @Override
    public final Object j(Object obj) {
        A2.l_2.y(obj);
        Context context = this.contextField;
        b2.h_2.b(context);
        RbMessagingService rbMessagingService = this.service;
        NotificationCookieTask notificationCookieTask = new NotificationCookieTask(rbMessagingService, this.contextField, this.store, 1);
        // Loading and handing off share DeviceAuth.stateLock, so other holders such as
        // UploadRunner cannot interleave with them.
        synchronized (DeviceAuth.stateLock) {
            NetworkState loadCredentials = new SecureCredentialStore(context).loadCredentials();
            Present present = loadCredentials instanceof Present ? (Present) loadCredentials : null;
            notificationCookieTask.e(present != null ? present.credentials.deviceId : null);
        }
        return O1.i.a;
    }
}
