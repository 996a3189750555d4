package app.sync;

import android.content.Context;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ActionDispatcher implements Function1 {
    public final int kind;
    public final Object primary;
    public final Object secondary;

    public ActionDispatcher(Object obj, int i3, Object obj2) {
        this.kind = i3;
        this.primary = obj;
        this.secondary = obj2;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                long longValue = (Long) obj;
                TaskCallable taskCallable = new TaskCallable(0, (ActivityFetcher) this.secondary);
                // The Long argument is the id passed to uploadPushToken, together with the fetcher
                // wrapped in a TaskCallable.
                DeviceAuth.uploadPushToken((Context) this.primary, longValue, taskCallable);
                return Unit.INSTANCE;
            case 1:
                SourceCallable source = (SourceCallable) this.primary;
                SessionInfo session = (SessionInfo) this.secondary;
                // True only when the id equals the current session epoch and source reports true.
                // A null session does not block this.
                return ((Long) obj).longValue() == DeviceAuth.sessionEpoch && (Boolean) source.invoke() && (session == null || session.isActive());
            case 2:
                Throwable th = (Throwable) obj;
                ((coroutines.HandlerContext) this.primary).handler.removeCallbacks((coroutines.ResumeAfterDelayRunnable) this.secondary);
                return Unit.INSTANCE;
            default:
                Throwable th2 = (Throwable) obj;
                ((coroutines.CancellableContinuationWithOwner) this.secondary).getClass();
                ((kotlinx.coroutines.sync.MutexImpl) this.primary).unlock(null);
                return Unit.INSTANCE;
        }
    }
}
