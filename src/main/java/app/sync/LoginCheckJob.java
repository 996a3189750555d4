package app.sync;

import U1.SuspendLambda;
import a2.Function2;
import S1.Continuation;
import j2.CoroutineScope;
import O1.Unit;
import session.SessionState;

public final class LoginCheckJob extends SuspendLambda implements Function2 {
    @Override
    public final Object invoke(Object p0, Object p1) {
        return ((LoginCheckJob) g((Continuation) p1, (CoroutineScope) p0)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation g(Continuation p0, Object p1) {
        return new LoginCheckJob(2, p0);
    }

    /**
     * A session that is not a ValueState passes a null header. The result is true only for
     * LOGGED_IN.
     */
    @Override
    public final Object invokeSuspend(Object p0) {
        A2.l_2.y(p0);
        SessionState sessionCookie = SessionHelper.getSessionCookie();
        ValueState valueState = sessionCookie instanceof ValueState ? (ValueState) sessionCookie : null;
        return Boolean.valueOf(DeviceAuth.fetchLoginStatus(valueState != null ? valueState.header : null) == AuthState.LOGGED_IN);
    }

    public LoginCheckJob(int i, Continuation continuation) {
        super(i, continuation);
    }
}
