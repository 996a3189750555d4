/*
 * Implements a suspend lambda by hand for PushMessageHandler. withContext calls invoke with the
 * scope and continuation. invoke builds a fresh copy through create and runs its invokeSuspend
 * directly. That body reads the credential store under DeviceAuth.stateLock and passes the device
 * id to a kind-1 NotificationCookieTask, which checks it against the push data.
 */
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
public final class PushMessageJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public final RbMessagingService service;
    public final Map data;

    public PushMessageJob(Context context, RbMessagingService rbMessagingService, Map data, Continuation continuation) {
        // Arity 2 matches the receiver-plus-continuation shape of a CoroutineScope block.
        super(2, continuation);
        this.context = context;
        this.service = rbMessagingService;
        this.data = data;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        CoroutineScope scope = (CoroutineScope) receiver;
        PushMessageJob job = (PushMessageJob) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        // The result of invokeSuspend is discarded; it always returns unit.
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new PushMessageJob(this.context, this.service, this.data, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed Result is rethrown before the credential store is touched.
        ResultKt.throwOnFailure(result);
        // A null context throws NullPointerException here, before any loading.
        Intrinsics.checkNotNull(context);
        RbMessagingService rbMessagingService = this.service;
        // The service, context and push map fill the kind-1 slots; postPrompt reads only the
        // context and the map.
        NotificationCookieTask notificationCookieTask = new NotificationCookieTask(rbMessagingService, this.context, this.data, 1);
        // Loading and handing off share DeviceAuth.stateLock, so other holders such as
        // UploadRunner cannot interleave with them.
        synchronized (DeviceAuth.stateLock) {
            CredentialState state = new SecureCredentialStore(context).loadCredentials();
            // Any state other than Present, such as Absent.MISSING, gives a null id, and
            // postPrompt then drops the message.
            Present present = state instanceof Present ? (Present) state : null;
            notificationCookieTask.invoke(present != null ? present.credentials.deviceId : null);
        }
        return Unit.INSTANCE;
    }
}
