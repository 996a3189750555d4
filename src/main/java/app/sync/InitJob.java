package app.sync;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

public final class InitJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;

    public InitJob(Context context, Continuation continuation) {
        super(2, continuation);
        this.context = context;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        return ((InitJob) create((CoroutineScope) p0, (Continuation) p1)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object p1, Continuation p0) {
        return new InitJob(this.context, p0);
    }

    /**
     * Context must be non-null. Loads the stored session, then fetches the account user, and
     * returns both wrapped in O1.d_2.
     */
    @Override
    public final Object invokeSuspend(Object p0) {
        ResultKt.throwOnFailure(p0);
        Context context = this.context;
        Intrinsics.checkNotNull(context);
        SessionCheck sessionStateLoadSession = DeviceAuth.loadSession(context);
        AccountStatus endpointFetchAccountUser = DeviceAuth.fetchAccountUser();
        return new Pair(sessionStateLoadSession, endpointFetchAccountUser);
    }
}
