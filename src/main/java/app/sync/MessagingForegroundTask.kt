package app.sync

import android.content.Context
import com.valtenex.app.RbMessagingService
import kotlinx.coroutines.Dispatchers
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

/** Runs the Java coroutine body; it posts synchronously and does not suspend. */
private suspend fun PushRegistrationTask.run(): Any? = onIo(this)
