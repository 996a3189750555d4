package app.sync;

import U1.SuspendLambda;
import a2.Function2;
import S1.Continuation;
import j2.CoroutineScope;
import O1.Unit;

import android.webkit.CookieManager;

public final class CookieClearer extends SuspendLambda implements Function2 {
    @Override
    public final Object invoke(Object p0, Object p1) {
        CookieClearer cookieClearer = (CookieClearer) g((Continuation) p1, (CoroutineScope) p0);
        Unit unit = Unit.INSTANCE;
        cookieClearer.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation g(Continuation p0, Object p1) {
        return new CookieClearer(2, p0);
    }

    /**
     * Flushes the cookie store to persistent storage. Any failure is swallowed, so this coroutine
     * always completes with Unit.
     */
    @Override
    public final Object invokeSuspend(Object p0) {
        A2.l_2.y(p0);
        try {
            CookieManager.getInstance().flush();
        } catch (Throwable unused) {
        }
        return Unit.INSTANCE;
    }

    public CookieClearer(int i, Continuation continuation) {
        super(i, continuation);
    }
}
