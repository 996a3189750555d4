/*
 * Bundles four one-argument callbacks behind one Function1, picking the body by kind and casting
 * primary and secondary to what that body needs. Kind 0 starts a push-token upload for the given
 * epoch, and kind 1 checks that an epoch is still current. Kind 2 answers a cancellation by
 * removing a pending handler callback, and any other kind answers one by unlocking a mutex.
 */
package app.sync;

import android.content.Context;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ActionDispatcher implements Function1 {
    public final int kind;
    public final Object primary;
    public final Object secondary;

    public ActionDispatcher(Object primary, int kind, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                long epoch = (Long) arg;
                TaskCallable taskCallable = new TaskCallable(0, (PageCurrentCheck) this.secondary);
                DeviceAuth.uploadPushToken((Context) this.primary, epoch, taskCallable);
                return Unit.INSTANCE;
            case 1:
                SessionActiveCheck source = (SessionActiveCheck) this.primary;
                SessionInfo session = (SessionInfo) this.secondary;
                // This short-circuits. An epoch of 5 against a sessionEpoch of 6 returns false
                // before source runs, and a null session counts as active.
                return ((Long) arg).longValue() == DeviceAuth.sessionEpoch && source.invoke() && (session == null || session.isActive());
            case 2:
                Throwable delayCancelCause = (Throwable) arg;
                ((coroutines.HandlerContext) this.primary).handler.removeCallbacks((coroutines.ResumeAfterDelayRunnable) this.secondary);
                return Unit.INSTANCE;
            default:
                Throwable lockCancelCause = (Throwable) arg;
                ((coroutines.CancellableContinuationWithOwner) this.secondary).getClass();
                ((kotlinx.coroutines.sync.MutexImpl) this.primary).unlock(null);
                return Unit.INSTANCE;
        }
    }
}
