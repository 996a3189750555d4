/** Stand-in for AndroidX WorkManager's work requests, constraints and their builder. */
package androidx.work

import java.util.UUID

/**
 * WorkManager defines more network types than these two.
 */
enum class NetworkType { NOT_REQUIRED, CONNECTED }

enum class OutOfQuotaPolicy { RUN_AS_NON_EXPEDITED_WORK_REQUEST }

class Constraints(val requiredNetworkType: NetworkType = NetworkType.NOT_REQUIRED)

abstract class WorkRequest internal constructor(
    val id: UUID,
    val workerClass: Class<out ListenableWorker>,
    val inputData: Data,
    val constraints: Constraints,
)

class OneTimeWorkRequest private constructor(
    id: UUID,
    workerClass: Class<out ListenableWorker>,
    inputData: Data,
    constraints: Constraints,
) : WorkRequest(id, workerClass, inputData, constraints) {

    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var id: UUID = UUID.randomUUID()
        private var inputData = Data(emptyMap())
        private var constraints = Constraints()

        fun setId(id: UUID) = apply { this.id = id }

        fun setInputData(inputData: Data) = apply { this.inputData = inputData }

        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }

        /** Expedited handling is not modelled: the request runs as regular work. */
        fun setExpedited(policy: OutOfQuotaPolicy) = this

        /**
         * A second build keeps the same id; WorkManager's builder picks a new id after each build.
         */
        fun build() = OneTimeWorkRequest(id, workerClass, inputData, constraints)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)
