package app.sync;

import android.content.Context;

import com.valtenex.app.RbMessagingService;

import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that hands the stored device id to a NotificationCookieTask. The id is null when
 * no credentials are Present.
 */
public final class PushRegistrationTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context contextField;
    public final RbMessagingService service;
    public final Map store;

    public PushRegistrationTask(Context context, RbMessagingService rbMessagingService, Map store, Continuation continuation) {
        super(2, continuation);
        this.contextField = context;
        this.service = rbMessagingService;
        this.store = store;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        PushRegistrationTask pushRegistrationTask = (PushRegistrationTask) create(scope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        // The result of j is discarded; d always returns unit.
        pushRegistrationTask.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new PushRegistrationTask(this.contextField, this.service, this.store, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        Context context = this.contextField;
        Intrinsics.checkNotNull(context);
        RbMessagingService rbMessagingService = this.service;
        NotificationCookieTask notificationCookieTask = new NotificationCookieTask(rbMessagingService, this.contextField, this.store, 1);
        // Loading and handing off share DeviceAuth.stateLock, so other holders such as
        // UploadRunner cannot interleave with them.
        synchronized (DeviceAuth.stateLock) {
            CredentialState loadCredentials = new SecureCredentialStore(context).loadCredentials();
            Present present = loadCredentials instanceof Present ? (Present) loadCredentials : null;
            notificationCookieTask.invoke(present != null ? present.credentials.deviceId : null);
        }
        return Unit.INSTANCE;
    }
}
