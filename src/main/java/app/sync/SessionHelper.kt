package app.sync

import android.webkit.CookieManager
import java.io.IOException
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.EMPTY_REQUEST
import org.json.JSONObject

/**
 * Session cookie handling and request construction for the backend at [AppUrls.BASE_URL].
 */
object SessionHelper {

    @JvmField
    val MEDIA_TYPE_JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Both clients below are built from this one via newBuilder, so they share its connection pool
     * and dispatcher.
     */
    private val baseClient: OkHttpClient by lazy { OkHttpClient() }

    /** Client for JSON requests. */
    private val jsonClient: OkHttpClient by lazy { baseClient.newBuilder().build() }

    @JvmStatic
    fun getClient(): OkHttpClient = jsonClient

    /** Client for file uploads. */
    val uploadClient: OkHttpClient by lazy { baseClient.newBuilder().eventListenerFactory(DeviceAuth).build() }

    /** Matches a base64url (no padding) token segment exactly. */
    val BASE64_URL_PATTERN =
        Regex("[A-Za-z0-9_-]+")

    /** Format of the token's `j` claim. */
    val TOKEN_ID_PATTERN = Regex("[A-Za-z0-9_-]{32}")

    /** Format of the token's `d` claim. */
    val DEVICE_ID_PATTERN = Regex("[A-Za-z0-9_-]{1,64}")

    /**
     * Hands [call] to [enqueue] and suspends until the callback settles, mapping a response through
     * [readResponse]. Only the first outcome resumes the caller.
     */
    @JvmStatic
    suspend fun <T> enqueueRequest(
        call: Call,
        enqueue: (call: Call, callback: Callback, registerCancellation: () -> Unit) -> Boolean,
        readResponse: (response: Response) -> T,
    ): T = suspendCancellableCoroutine { cont ->
        val settled = AtomicBoolean(false)
        // If the caller is already cancelled, the call is never enqueued.
        if (!cont.isActive) return@suspendCancellableCoroutine
        val callback =
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The settled flag lets only the first outcome resume, and the isActive check
                    // skips a continuation that was already cancelled.
                    if (settled.compareAndSet(false, true) && cont.isActive) cont.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (settled.compareAndSet(false, true) && cont.isActive) {
                        // runCatching turns an exception from readResponse into a failed resume
                        // instead of letting it escape on the callback thread.
                        cont.resumeWith(runCatching { readResponse(response) })
                    } else {
                        // Nobody reads an answer that comes after a cancel; close it to free the connection.
                        response.close()
                    }
                }
            }
        try {
            // The cancellation hook is installed only when enqueue calls registerCancellation, and
            // then cancelling the coroutine cancels the call.
            if (!enqueue(call, callback, { cont.invokeOnCancellation { call.cancel() } })) {
                // A rejected request never reaches the callback, so settle here.
                if (settled.compareAndSet(false, true) && cont.isActive) {
                    cont.resumeWithException(RequestInvalidatedException("request invalidated before enqueue"))
                }
            }
        } catch (enqueueError: Throwable) {
            // If the callback already settled before enqueue threw, this error is dropped.
            if (settled.compareAndSet(false, true) && cont.isActive) {
                cont.resumeWithException(enqueueError)
            }
        }
    }

    /**
     * Decodes a base64url (no padding) [input] to bytes, or returns null on any invalid or
     * non-canonical input.
     */
    @JvmStatic
    fun decodeBase64Url(input: String): ByteArray? {
        // No base64 quantum leaves a single trailing symbol; reject it before the decoder sees it.
        if (!input.matches(BASE64_URL_PATTERN) || input.length % 4 == 1) return null
        return try {
            // Invalid symbols or lengths throw IllegalArgumentException, which becomes null below.
            val bytes = Base64.getUrlDecoder().decode(input)
            // The decoder can ignore non-zero tail bits, so require an exact round trip.
            val canonicalInput = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
            // For example "QQ" and "QR" both decode to the single byte 0x41, but only "QQ"
            // re-encodes to itself, so "QR" is rejected.
            if (canonicalInput == input) bytes else null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * NaN, infinities and every non-Number value, numeric strings included, give false.
     */
    @JvmStatic
    fun isFiniteNumber(value: Any?): Boolean =
        (value as? Number)?.toDouble()?.isFinite() == true

    /** Builds a request to [path] with a JSON [body] for POST and PATCH; unknown methods become GET. */
    @JvmStatic
    fun buildRequest(
        path: String,
        method: String,
        body: String?,
        cookie: String?,
    ): Request {
        val builder = newRequestBuilder(path, cookie)
        builder.header("Origin", AppUrls.baseUrl)
        // A null body becomes an empty body that still carries the JSON media type. GET ignores
        // it.
        val requestBody = (body ?: "").toRequestBody(MEDIA_TYPE_JSON)
        when (method) {
            "POST" -> builder.method("POST", requestBody)
            "PATCH" -> builder.method("PATCH", requestBody)
            // DELETE is always sent with an empty body.
            "DELETE" -> builder.method("DELETE", EMPTY_REQUEST)
            else -> builder.get()
        }
        return builder.build()
    }

    /**
     * Reads the cookies stored for [AppUrls.BASE_URL]; a blank value counts as none, and a failing
     * cookie store yields [CookieUnreadable].
     */
    @JvmStatic
    fun getSessionCookie(): CookieState =
        try {
            val cookie = CookieManager.getInstance().getCookie(AppUrls.baseUrl)
            // A readable store with no cookie gives CookieHeader(null), which is distinct from
            // CookieUnreadable.
            CookieHeader(if (cookie == null || cookie.isBlank()) null else cookie)
        } catch (_: Throwable) {
            // Any failure from the cookie store, including an Error, is reported as unavailable
            // instead of thrown.
            CookieUnreadable
        }

    /** Starts a request to [path] under [AppUrls.BASE_URL] with the app headers and optional [cookie]. */
    @JvmStatic
    fun newRequestBuilder(path: String, cookie: String?): Request.Builder {
        val builder = Request.Builder()
        // The path is appended verbatim, so callers supply the leading slash and any query
        // encoding.
        builder.url(AppUrls.baseUrl + path)
        builder.header("X-RB-App", "android/2")
        builder.header("User-Agent", "RemoteBrowserApp/2")
        if (cookie != null) {
            builder.header("Cookie", cookie)
        }
        return builder
    }

    /** Whether [value] is a non-negative integer no larger than 2^53 - 1. */
    @JvmStatic
    fun isSafeInteger(value: Any?): Boolean {
        val number = (value as? Number)?.toDouble() ?: return false
        // The rint comparison rejects fractions: 3.0 passes, 3.5 fails.
        return number.isFinite() && number >= 0 && number <= 9007199254740991.0 && number == Math.rint(number)
    }

    /** The `d` claim of the session token in [cookieHeader], or null when absent or invalid. */
    @JvmStatic
    fun sessionDeviceId(cookieHeader: String?): String? {
        var deviceId: String? = null
        try {
            val token = sessionTokenFromCookieHeader(cookieHeader) ?: return null
            // Only the signature alphabet is checked here, not its decoded length.
            if (!isValidSessionToken(token, false)) return null
            // The token already passed validation, so a null here only lands in the catch below
            // and yields null.
            val payload = decodeBase64Url(token.substringBefore('.'))
                ?: throw IllegalArgumentException("non-canonical payload")
            val claim = JSONObject(String(payload, Charsets.UTF_8)).opt("d") as? String
            if (claim != null && claim.isNotEmpty()) {
                deviceId = claim
            }
        } catch (_: Exception) {
        }
        return deviceId
    }

    /** The `rba_session` value in a Cookie header, or null when missing, empty or ambiguous. */
    @JvmStatic
    fun sessionTokenFromCookieHeader(cookieHeader: String?): String? {
        var token: String? = null
        // A null header is treated as empty. Names are trimmed but values are not, so "a=1;
        // rba_session=x.y" gives "x.y".
        for (part in (cookieHeader ?: "").split(';')) {
            val eq = part.indexOf('=')
            // Parts with no '=' or an empty name are skipped.
            if (eq <= 0) continue
            if (part.substring(0, eq).trim() != "rba_session") continue
            // More than one session cookie makes the header ambiguous.
            if (token != null) return null
            token = part.substring(eq + 1).takeIf { it.isNotEmpty() }
        }
        return token
    }

    /**
     * Checks the `payload.signature` shape of [token] and its payload claims. With
     * [strictSignature] the signature must decode to exactly 32 bytes.
     */
    @JvmStatic
    fun isValidSessionToken(token: String, strictSignature: Boolean): Boolean {
        var valid = false
        try {
            val dot = token.indexOf('.')
            // The token must have exactly one dot, neither first nor last.
            if (dot > 0 && dot == token.lastIndexOf('.') && dot != token.lastIndex) {
                val payloadPart = token.substring(0, dot)
                val signaturePart = token.substring(dot + 1)
                val payload = decodeBase64Url(payloadPart) ?: return false
                if (strictSignature) {
                    val signature = decodeBase64Url(signaturePart) ?: return false
                    // 32 bytes corresponds to 43 unpadded base64url characters.
                    if (signature.size != 32) return false
                } else if (!BASE64_URL_PATTERN.matches(signaturePart)) {
                    return false
                }
                // Malformed JSON throws into the catch, leaving valid false.
                val json = JSONObject(String(payload, Charsets.UTF_8))
                // u, iat and exp are required. The claims r, a, j and d are optional, but when
                // present with a wrong type or format they reject the token.
                if (json.opt("u") is String && isFiniteNumber(json.opt("iat")) && isFiniteNumber(json.opt("exp"))) {
                    if (json.has("r") && !isSafeInteger(json.opt("r"))) return false
                    if (json.has("a") && !isSafeInteger(json.opt("a"))) return false
                    if (json.has("j")) {
                        val tokenId = json.opt("j") as? String
                        if (tokenId == null || !TOKEN_ID_PATTERN.matches(tokenId)) return false
                    }
                    if (json.has("d")) {
                        val deviceId = json.opt("d") as? String
                        if (deviceId == null || !DEVICE_ID_PATTERN.matches(deviceId)) return false
                    }
                    valid = true
                }
            }
        } catch (_: Exception) {
        }
        return valid
    }

    /**
     * The `rba_session=<token>` cookie from [setCookieHeaders], or null when absent, repeated or
     * carrying an invalid token.
     */
    @JvmStatic
    fun sessionCookieFromSetCookie(setCookieHeaders: List<String>): String? {
        var cookie: String? = null
        for (header in setCookieHeaders) {
            // Only the name=value pair before the first attribute is considered.
            val pair = header.substringBefore(';')
            val eq = pair.indexOf('=')
            if (eq > 0) {
                if (pair.substring(0, eq).trim() != "rba_session") continue
                if (cookie != null) return null
                val value = pair.substring(eq + 1)
                // Unlike the read path, this requires the strict 32-byte signature.
                if (!isValidSessionToken(value, true)) return null
                // The result is shaped as a Cookie header value for newRequestBuilder.
                cookie = "rba_session=" + value
            }
        }
        return cookie
    }

    /** Same as [sessionDeviceId]. */
    @JvmStatic
    fun extractDataClaim(cookieHeader: String?): String? = sessionDeviceId(cookieHeader)

    /**
     * Enqueues [call] and maps its response through [read] (status, body text, Set-Cookie values).
     * [observer] is asked before the call starts, with a way to abort it (then this throws
     * [CallAbortedException]).
     */
    @JvmStatic
    suspend fun <T> awaitCall(
        call: Call,
        observer: CallObserver,
        read: (code: Int, body: String?, setCookies: List<String>) -> T,
    ): T {
        val aborted = AtomicBoolean(false)
        try {
            return enqueueRequest(call, { c, cb, reg ->
                reg()
                // Asked before the call is enqueued, so an aborted call never reaches the network.
                observer.onStart(c) {
                    aborted.set(true)
                    c.cancel()
                }
                c.enqueue(cb)
                true
            }) { it.use { r -> read(r.code, r.body?.string(), r.headers.values("Set-Cookie")) } }
        } catch (e: IOException) {
            if (aborted.get()) throw CallAbortedException()
            throw e
        }
    }
}
