/*
 * Declares the hooks and failure types of awaited HTTP calls. An observer sees each call just
 * before it is enqueued and may abort it. A response handler turns the status, body and Set-Cookie
 * values of one attempt into an upload outcome. Three IOException subclasses separate an abort, a
 * rejected response and a request refused before sending.
 */
package app.sync

import java.io.IOException
import okhttp3.Call

/** Watches one call of [SessionHelper.awaitCall]. */
interface CallObserver {
    /** The call is about to be enqueued; [abort] cancels it, and awaitCall then throws [CallAbortedException]. */
    fun onStart(call: Call, abort: () -> Unit)
}

/** The observer of a device login: it never aborts. */
class SessionCallObserver : CallObserver {
    /**
     * The empty body never calls abort.
     */
    override fun onStart(call: Call, abort: () -> Unit) {}
}

/** Maps the response of an upload attempt ([index]) of [target] to its result. */
fun interface ResponseHandler {
    fun handle(code: Int, body: String?, cookies: List<String>, index: Int, target: FileRequestBody): UploadCallOutcome
}

/** The call was aborted by its [CallObserver]. */
class CallAbortedException : IOException("call aborted")

/** A [ResponseHandler] refused the response. */
class ResponseRejectedException(message: String? = null) : IOException(message)

/** The request was refused before it was enqueued. */
class RequestInvalidatedException(message: String) : IOException(message)
