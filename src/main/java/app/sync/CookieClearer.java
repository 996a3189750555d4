package app.sync;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;
import kotlin.Unit;

import android.webkit.CookieManager;

public final class CookieClearer extends SuspendLambda implements Function2<Object, Object, Object> {
    @Override
    public final Object invoke(Object p0, Object p1) {
        CookieClearer cookieClearer = (CookieClearer) create((CoroutineScope) p0, (Continuation) p1);
        Unit unit = Unit.INSTANCE;
        cookieClearer.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object p1, Continuation p0) {
        return new CookieClearer(2, p0);
    }

    /**
     * Flushes the cookie store to persistent storage. Any failure is swallowed, so this coroutine
     * always completes with Unit.
     */
    @Override
    public final Object invokeSuspend(Object p0) {
        ResultKt.throwOnFailure(p0);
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
