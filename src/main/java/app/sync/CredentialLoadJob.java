/*
 * Coroutine body that returns the stored device credential state. invoke creates a copy through
 * create that carries the same activity, then runs invokeSuspend once. invokeSuspend builds a
 * SecureCredentialStore from the activity's application context and returns whatever
 * loadCredentials gives. The body never suspends, so that value is the coroutine's direct result.
 */
package app.sync;

import android.content.Context;

import com.valtenex.app.ShareActivity;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.internal.Intrinsics;

/**
 * Coroutine body that loads the stored device credentials through SecureCredentialStore and
 * returns the resulting state.
 */
public final class CredentialLoadJob extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The activity is used only to reach its application context.
     */
    public final ShareActivity $activity;

    public CredentialLoadJob(ShareActivity shareActivity, Continuation continuation) {
        super(2, continuation);
        this.$activity = shareActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The store is built from the application context, not from the activity itself.
        Context applicationContext = this.$activity.getApplicationContext();
        // Fails fast when getApplicationContext returned null, before any store is built.
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // A new store is built on every run; nothing is cached between runs.
        return new SecureCredentialStore(applicationContext).loadCredentials();
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new CredentialLoadJob(this.$activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object cont) {
        return ((CredentialLoadJob) create((CoroutineScope) scope, (Continuation) cont))
                .invokeSuspend(Unit.INSTANCE);
    }
}
