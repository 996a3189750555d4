package app.sync;

import U1.SuspendLambda;
import a2.Function2;
import S1.Continuation;
import j2.CoroutineScope;
import O1.Unit;
import b2.Intrinsics;

import android.content.Context;

public final class InitJob extends SuspendLambda implements Function2 {
    public final Context context;

    public InitJob(Context context, Continuation continuation) {
        super(2, continuation);
        this.context = context;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        return ((InitJob) g((Continuation) p1, (CoroutineScope) p0)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation g(Continuation p0, Object p1) {
        return new InitJob(this.context, p0);
    }

    /**
     * Context must be non-null. Loads the stored session, then fetches the account user, and
     * returns both wrapped in O1.d_2.
     */
    @Override
    public final Object invokeSuspend(Object p0) {
        A2.l_2.y(p0);
        Context context = this.context;
        Intrinsics.checkNotNull(context);
        StoredSession sessionStateLoadSession = DeviceAuth.loadSession(context);
        Endpoint endpointFetchAccountUser = DeviceAuth.fetchAccountUser();
        return new O1.d_2(sessionStateLoadSession, endpointFetchAccountUser);
    }
}
