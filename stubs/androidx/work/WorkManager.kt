/** Stand-in for AndroidX WorkManager's public API: enqueue, cancel and the Operation they return. */
package androidx.work

import android.content.Context
import androidx.work.impl.WorkManagerImpl
import java.util.UUID

abstract class WorkManager {
    abstract fun enqueue(request: WorkRequest): Operation

    /** Marks the work CANCELLED, then stops it if it runs. */
    abstract fun cancelWorkById(id: UUID): Operation

    companion object {
        @JvmStatic
        fun getInstance(context: Context): WorkManager = WorkManagerImpl.getInstance(context)
    }
}

/** Result of an enqueue or cancel; [error] is null when it was accepted. */
class Operation(internal val error: Throwable?)

/** Returns once the operation is done; throws its failure. */
suspend fun Operation.await() {
    error?.let { throw it }
}
