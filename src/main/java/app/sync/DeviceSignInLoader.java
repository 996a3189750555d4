/*
 * Coroutine body that pairs a stored-credential login with an account lookup. invoke makes a copy
 * through create and runs invokeSuspend once. Java evaluates the Pair arguments left to right, so
 * the login runs before the lookup, with no suspension between them. An exception from either call
 * propagates out of invokeSuspend, and then no Pair is built.
 */
package app.sync;

import android.content.Context;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that logs in with the stored credentials and fetches the account user, returning both
 * together in one Pair.
 */
public final class DeviceSignInLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context $ctx;

    public DeviceSignInLoader(Context context, Continuation continuation) {
        super(2, continuation);
        this.$ctx = context;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Context context = this.$ctx;
        // A null captured context fails here, before either call.
        Intrinsics.checkNotNull(context);
        return new Pair(DeviceAuth.loginWithStoredCredentials(context), DeviceAuth.fetchAccountUser());
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each continuation gets a fresh instance that carries the same captured context.
        return new DeviceSignInLoader(this.$ctx, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object cont) {
        return ((DeviceSignInLoader) create((CoroutineScope) scope, (Continuation) cont))
                .invokeSuspend(Unit.INSTANCE);
    }
}
