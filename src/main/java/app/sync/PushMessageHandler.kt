/*
 * Runs a PushMessageJob for one push data map: invoke switches to the IO dispatcher and calls run.
 * run passes the job to onIo, whose Java body loads the stored device id and posts the
 * notification.
 */
package app.sync

import android.content.Context
import com.valtenex.app.RbMessagingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PushMessageHandler(
    private val context: Context,
    private val service: RbMessagingService,
    private val data: MessageData,
) {

    suspend operator fun invoke() {
        // The push message job runs on the IO dispatcher, and invoke suspends until run() returns.
        withContext(Dispatchers.IO) {
            PushMessageJob(
                context,
                service,
                data,
                null,
            ).run()
        }
    }
}

/** The push data map as the messaging stand-in hands it over. */
private typealias MessageData = Map<String, String>

/** Runs the Java coroutine body; it posts synchronously and does not suspend. */
private suspend fun PushMessageJob.run(): Any? = onIo(this)
