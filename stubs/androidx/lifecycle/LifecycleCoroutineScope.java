/** Stand-in for AndroidX lifecycle's LifecycleCoroutineScope: SupervisorJob + Dispatchers.Main.immediate, cancelled when its owner is destroyed. */
package androidx.lifecycle;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.SupervisorKt;

public class LifecycleCoroutineScope implements CoroutineScope {
    private final CoroutineContext context =
            SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain().getImmediate());

    @Override
    public CoroutineContext getCoroutineContext() {
        return context;
    }

    /** Cancels every coroutine launched in this scope. */
    public void cancel() {
        // Cancellation happens only when this is called. AndroidX's scope cancels itself when its
        // lifecycle reaches DESTROYED.
        JobKt.cancel(context, null);
    }
}
