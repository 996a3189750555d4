package app.sync;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;
import kotlin.Unit;
import app.sync.CookieState;

public final class LoginCheckJob extends SuspendLambda implements Function2<Object, Object, Object> {
    @Override
    public final Object invoke(Object p0, Object p1) {
        return ((LoginCheckJob) create((CoroutineScope) p0, (Continuation) p1)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object p1, Continuation p0) {
        return new LoginCheckJob(2, p0);
    }

    /**
     * A session that is not a CookieHeader passes a null header. The result is true only for
     * LOGGED_IN.
     */
    @Override
    public final Object invokeSuspend(Object p0) {
        ResultKt.throwOnFailure(p0);
        CookieState sessionCookie = SessionHelper.getSessionCookie();
        CookieHeader cookieHeader = sessionCookie instanceof CookieHeader ? (CookieHeader) sessionCookie : null;
        return Boolean.valueOf(DeviceAuth.fetchLoginStatus(cookieHeader != null ? cookieHeader.header : null) == UserStatus.LOGGED_IN);
    }

    public LoginCheckJob(int i, Continuation continuation) {
        super(i, continuation);
    }
}
