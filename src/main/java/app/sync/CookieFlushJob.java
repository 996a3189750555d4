/*
 * Coroutine body that writes the WebView cookie store to disk. invoke builds a fresh instance
 * through create and runs invokeSuspend once, directly. Because the flush never suspends, invoke
 * returns Unit itself. The scope argument and create's value are not used.
 */
package app.sync;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;
import kotlin.Unit;

import android.webkit.CookieManager;

public final class CookieFlushJob extends SuspendLambda implements Function2<Object, Object, Object> {
    @Override
    public final Object invoke(Object scope, Object completion) {
        CookieFlushJob job = (CookieFlushJob) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Arity 2 matches Function2, and the value argument is discarded.
        return new CookieFlushJob(2, completion);
    }

    /**
     * Flushes the cookie store to persistent storage. Any failure is swallowed, so this coroutine
     * always completes with Unit.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown before any flush is attempted.
        ResultKt.throwOnFailure(result);
        try {
            CookieManager.getInstance().flush();
        } catch (Throwable unused) {
        }
        return Unit.INSTANCE;
    }

    public CookieFlushJob(int arity, Continuation continuation) {
        super(arity, continuation);
    }
}
