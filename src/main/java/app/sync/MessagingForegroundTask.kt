package app.sync

import android.content.Context
import com.valtenex.app.RbMessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class MessagingForegroundTask(
    private val context: Context,
    private val service: RbMessagingService,
    private val callback: MessageData,
) {

    suspend operator fun invoke() {
        val context = context
        val afterPushTask = callback
        // Push registration runs on the IO dispatcher, and invoke suspends until run() returns.
        withContext(Dispatchers.IO) {
            PushRegistrationTask(
                context,
                service,
                afterPushTask,
                null,
            ).run()
        }
    }
}

/** The push data map as the messaging stand-in hands it over. */
private typealias MessageData = Map<String, String>

/** Runs the Java coroutine body here; it posts synchronously and does not suspend. */
@Suppress("UNCHECKED_CAST")
private suspend fun PushRegistrationTask.run(): Any? =
    coroutineScope { (this@run as suspend CoroutineScope.() -> Any?).invoke(this) }
