/*
 * Coroutine body that asks DeviceAuth about the current session cookie and returns a Boolean that
 * is true only for a logged-in user.
 */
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
    public final Object invoke(Object scope, Object completion) {
        // Unlike a Unit-returning job, this returns the body's Boolean result directly to the
        // caller.
        return ((LoginCheckJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The receiver is ignored, and each run gets a new instance that carries only the
        // completion.
        return new LoginCheckJob(2, completion);
    }

    /**
     * A session that is not a CookieHeader passes a null header. The result is true only for
     * LOGGED_IN.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        CookieState sessionCookie = SessionHelper.getSessionCookie();
        CookieHeader cookieHeader = sessionCookie instanceof CookieHeader ? (CookieHeader) sessionCookie : null;
        return Boolean.valueOf(DeviceAuth.fetchLoginStatus(cookieHeader != null ? cookieHeader.header : null) == UserStatus.LOGGED_IN);
    }

    public LoginCheckJob(int arity, Continuation continuation) {
        super(arity, continuation);
    }
}
