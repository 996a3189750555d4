/*
 * Coroutine body that returns the current login snapshot for an activity. invoke builds a copy
 * through create that keeps both captured values, then runs invokeSuspend once. invokeSuspend
 * checks that the context is non-null and returns MainActivity.currentLoginSnapshot's result as it
 * is, without suspending.
 */
package app.sync;

import android.content.Context;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

import com.valtenex.app.MainActivity;

/**
 * Coroutine body that returns MainActivity.currentLoginSnapshot for the captured activity and
 * context.
 */
public final class LoginSnapshotLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity $activity;
    public final Context $ctx;

    public LoginSnapshotLoader(MainActivity mainActivity, Context context, Continuation continuation) {
        super(2, continuation);
        this.$activity = mainActivity;
        this.$ctx = context;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failed resume result before reading anything.
        ResultKt.throwOnFailure(result);
        MainActivity mainActivity = this.$activity;
        Context context = this.$ctx;
        // Only the context is null-checked; the activity is passed on as held.
        Intrinsics.checkNotNull(context);
        return MainActivity.currentLoginSnapshot(mainActivity, context);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Both captured values are copied into every new instance created for a continuation.
        return new LoginSnapshotLoader(this.$activity, this.$ctx, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object cont) {
        return ((LoginSnapshotLoader) create((CoroutineScope) scope, (Continuation) cont))
                .invokeSuspend(Unit.INSTANCE);
    }
}
