/*
 * Coroutine body for a device sign-in. invoke makes a fresh copy through create with the same
 * context and runs invokeSuspend. invokeSuspend logs in with the stored credentials and then asks
 * for the account user. It returns both in a Pair, with the check first and the account second.
 * Both calls run in order inside one resume.
 */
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

public final class DeviceSignInJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;

    public DeviceSignInJob(Context context, Continuation continuation) {
        super(2, continuation);
        this.context = context;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((DeviceSignInJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new DeviceSignInJob(this.context, completion);
    }

    /**
     * Context must be non-null. Logs in with the stored credentials, then fetches the account user, and
     * returns both wrapped in Pair.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // A null context fails here, before either DeviceAuth call.
        Intrinsics.checkNotNull(context);
        SessionCheck check = DeviceAuth.loginWithStoredCredentials(context);
        // Runs for whatever SessionCheck the login returned; only an exception from the login
        // skips it.
        AccountStatus account = DeviceAuth.fetchAccountUser();
        return new Pair(check, account);
    }
}
