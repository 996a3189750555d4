package app.sync

import android.app.NotificationManager
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.webkit.CookieManager
import app.browser.CookieVerifier
import app.identity.AccountIdentity
import app.identity.SignedOut
import app.identity.UnknownIdentity
import app.identity.UserState
// The names this file gives the app's shared types.
import app.sync.FileRequestBody as CallTarget
import app.staging.FileSource
import java.io.File
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.Base64
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.EventListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device credential and session management:
 * - Keystore operations (encrypt/decrypt)
 * - Credential state and device sessions
 * - Session cookie validation (owner-scoped, epoch-guarded)
 */
object DeviceAuth : EventListener.Factory {
    /** Epoch counter — incremented when a device credential is cleared, to invalidate stale pushes. */
    /**
     * Only this object changes the epoch, and only when a credential is cleared.
     */
    @JvmField
    @Volatile var sessionEpoch: Long = 0

    @JvmField
    val stateLock = Any()

    @Throws(
        MissingDeviceKeyException::class, IOException::class, InvalidAlgorithmParameterException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class,
    )
    @JvmStatic
    fun getDeviceKey(create: Boolean): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)
        (ks.getKey("rb_device_key", null) as? SecretKey)?.let { return it }
        // With create false, a missing key is an error rather than a new key. Data encrypted under
        // a lost key cannot be read again.
        if (!create) throw MissingDeviceKeyException()
        val keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        // The key is generated inside the Android keystore under the same alias, so later lookups
        // return it.
        keyGenerator.init(KeyGenParameterSpec.Builder("rb_device_key", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build())
        return keyGenerator.generateKey()
    }

    @Throws(
        MissingDeviceKeyException::class, IOException::class, InvalidAlgorithmParameterException::class,
        InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class, UnrecoverableKeyException::class, CertificateException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    @JvmStatic
    fun encryptCredential(plain: ByteArray, createKey: Boolean): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The cipher picks the IV on init, so each call yields a new IV. The stored form is
        // "base64(iv):base64(ciphertext+tag)".
        cipher.init(Cipher.ENCRYPT_MODE, getDeviceKey(createKey))
        val encrypted = cipher.doFinal(plain)
        val encoder = Base64.getEncoder()
        return "${encoder.encodeToString(cipher.iv)}:${encoder.encodeToString(encrypted)}"
    }

    @Throws(
        MissingDeviceKeyException::class, IOException::class, InvalidAlgorithmParameterException::class,
        InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class, UnrecoverableKeyException::class, CertificateException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    @JvmStatic
    fun decryptCredential(stored: String): ByteArray {
        // rejects any input that isn't exactly [base64(iv), base64(ciphertext)]
        val parts = stored.split(':').takeIf { it.size == 2 }
            ?: throw IllegalArgumentException("invalid credential blob")
        if (parts.any { it.isEmpty() }) throw IllegalArgumentException("invalid credential blob")
        val iv = Base64.getDecoder().decode(parts[0])
        val cipherBytes = Base64.getDecoder().decode(parts[1])
        if (iv.isEmpty() || cipherBytes.isEmpty()) throw IllegalArgumentException("invalid credential blob")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Decryption never creates a key. A missing key throws MissingDeviceKeyException. The 128-bit
        // tag length must match the tag appended at encryption.
        cipher.init(Cipher.DECRYPT_MODE, getDeviceKey(false), GCMParameterSpec(128, iv))
        return cipher.doFinal(cipherBytes)
    }

    @JvmStatic
    fun loadState(ctx: Context): CredentialState = SecureCredentialStore(ctx).loadCredentials()

    @JvmStatic
    fun isCurrentEpoch(epoch: Long): Boolean = epoch == sessionEpoch

    @JvmStatic
    fun isCurrentDevice(session: SessionInfo, holder: CredentialLoader, owner: LoginSnapshot): Boolean {
        if (!session.isActive() || !isSessionFor(SessionHelper.getSessionCookie(), owner.cookie)) return false
        val (deviceId, known) = extractDeviceId(holder)
        return known && deviceId == owner.device
    }

    @JvmStatic
    fun resolveInstallChoice(identity: AccountIdentity, user: String): InstallChoice = when (identity) {
        SignedOut -> InstallChoice.INSTALL
        is UserState -> when {
            // Locale.ROOT keeps the comparison independent of the device locale. A different user
            // keeps the current jar.
            identity.user.lowercase(Locale.ROOT) != user.lowercase(Locale.ROOT) -> InstallChoice.KEEP_JAR
            else -> InstallChoice.INSTALL
        }
        UnknownIdentity -> InstallChoice.LEAVE_UNKNOWN
    }

    /** Returns the stored device id (if any) and whether the credential state is known. */
    @JvmStatic
    fun extractDeviceId(holder: CredentialLoader): Pair<String?, Boolean> = when (val state = holder.invoke()) {
        is Present -> state.credentials.deviceId to true
        // MISSING is the only state reported as not known. EMPTY and UNKNOWN are known with no
        // device id.
        Absent.MISSING -> null to false
        Absent.EMPTY, Absent.UNKNOWN -> null to true
    }

    /** True while the epoch is unchanged and the caller still considers itself valid. */
    @JvmStatic
    fun isEpochValid(epoch: Long, stillValid: () -> Boolean): Boolean =
        epoch == sessionEpoch && stillValid()

    /** True when the session is signed in with the given cookie. */
    @JvmStatic
    fun isSessionFor(read: CookieState, cookie: String): Boolean =
        read is CookieHeader && read.header == cookie

    /**
     * Opens a device session with the stored credential. Network I/O — callers must run off main thread.
     */
    @JvmStatic
    fun loginWithStoredCredentials(ctx: Context): SessionCheck {
        val state = loadState(ctx)
        return when (state) {
            is Present -> loginWithCredentials(state.credentials)
            // MISSING fails with no device id, while EMPTY and UNKNOWN mean there is no credential
            // to use.
            Absent.MISSING -> OfflineDevice(null)
            Absent.EMPTY, Absent.UNKNOWN -> SessionMismatch
        }
    }

    @JvmStatic
    fun resolveLogoutAction(ctx: Context, expected: SessionInfo): ForgetMode {
        val cookie = expected.cookie
        val claim = SessionHelper.extractDataClaim(cookie)
        // When a cookie exists, it is cleared only if its data claim names the expected device.
        // Without a cookie the flag is always true.
        val clearCookie = if (cookie != null) {
            val deviceId = expected.deviceId
            deviceId != null && claim != null && claim == deviceId
        } else {
            true
        }
        return forgetDevice(ctx, expected, clearCookie)
    }

    /** Clear the stored device credential when both credential and session still match [expected],
     *  and the session cookie as well when [clearCookie] is set. */
    @JvmStatic
    fun forgetDevice(ctx: Context, expected: SessionInfo, clearCookie: Boolean): ForgetMode {
        // This shares stateLock with installSessionCookies, so a verification never sees a forget half
        // done.
        synchronized(stateLock) {
            val credentialMatches = loadState(ctx).let { state ->
                when (state) {
                    is Present -> state.credentials.deviceId == expected.deviceId
                    Absent.MISSING -> false
                    // An empty or unknown credential matches only an expected session that has no
                    // device id.
                    Absent.EMPTY, Absent.UNKNOWN -> expected.deviceId == null
                }
            }
            val sessionMatches = when (val read = SessionHelper.getSessionCookie()) {
                CookieUnreadable -> false
                is CookieHeader -> read.header == expected.cookie
            }
            // The device is forgotten only when the expected session is active and both the
            // session cookie and the stored credential are unchanged. Any mismatch returns NONE
            // and leaves everything in place.
            val mode = if (expected.isActive() && sessionMatches && credentialMatches) {
                if (clearCookie) ForgetMode.FORGET_DEVICE_AND_COOKIE else ForgetMode.FORGET_DEVICE
            } else ForgetMode.NONE
            when (mode) {
                ForgetMode.NONE -> {}
                ForgetMode.FORGET_DEVICE ->
                    if (!clearStoredDevice(ctx, expected, false)) return ForgetMode.NONE
                ForgetMode.FORGET_DEVICE_AND_COOKIE -> {
                    if (!clearStoredDevice(ctx, expected, true)) return ForgetMode.NONE
                    // Cookie removal failures are ignored, because the credential is already
                    // cleared by now and the mode must still be reported.
                    runCatching {
                        val cm = CookieManager.getInstance()
                        // Max-Age=0 expires the session cookie immediately.
                        cm.setCookie(AppUrls.baseUrl, "rba_session=; Path=/; Max-Age=0; SameSite=Strict")
                        cm.flush()
                    }
                }
            }
            return mode
        }
    }

    /**
     * Clear the stored credential, the sent push token and the browser state owned by
     * [session] (all browser state when [clearAllBrowsers]), then bump the epoch and
     * cancel account notifications. Returns false when the credential was not cleared.
     */
    @JvmStatic
    fun clearStoredDevice(context: Context, session: SessionInfo, clearAllBrowsers: Boolean): Boolean {
        val loader = SecureCredentialStore(context)
        // The credential is read before it is cleared so that a failed or throwing write can put
        // the stored value back. An unapplied pending write or a failed read returns false without writing
        // anything.
        val cleared = synchronized(SecureCredentialStore.lock) {
            if (!loader.applyPendingWrite()) return@synchronized false
            val previous = try { loader.prefs.getStoredCredentials() } catch (e: Exception) { return@synchronized false }
            try {
                val ok = loader.prefs.clearCredentials(null)
                if (ok) { SecureCredentialStore.pendingWrites.remove(loader.prefs.value); true }
                else { loader.writeOrQueue(previous); false }
            } catch (e: Exception) { loader.writeOrQueue(previous); false }
        }
        // When the credential was not cleared, nothing else changes: the sent push token, browser
        // state, epoch and notifications stay as they were.
        if (!cleared) return false
        // without a credential there is nothing to resend
        Prefs.put("pushTokenSent", null)
        if (clearAllBrowsers) {
            val registry = Prefs.browsers.registry
            val last = registry.lastBrowser
            last.value = null
            last.owner = null
            val approval = registry.browserApproval
            approval.value = false
            approval.owner = null
            if (registry.persistence != null) {
                Prefs.put("lastBrowser", null)
                Prefs.put("lastBrowserOwner", null)
            }
        } else {
            val registry = Prefs.browsers.registry
            // Only browser state owned by session.deviceId is cleared; without a device id none is.
            val deviceId = session.deviceId
            val last = registry.lastBrowser
            if (deviceId != null && last.owner?.device == deviceId) {
                last.value = null
                last.owner = null
                // Only lastBrowser has persisted keys. browserApproval is reset in memory only.
                if (registry.persistence != null) {
                    Prefs.put("lastBrowser", null)
                    Prefs.put("lastBrowserOwner", null)
                }
            }
            val approval = registry.browserApproval
            if (deviceId != null && approval.owner?.device == deviceId) {
                approval.value = false
                approval.owner = null
            }
        }
        // Invalidate stale pushes — re-read epoch under lock after increment
        val epoch: Long = synchronized(this) { sessionEpoch++; sessionEpoch }
        // The increment runs under the object lock because ++ on a volatile field is not atomic.
        // The session gets the new epoch, so it stays current while every holder of an older epoch
        // fails isCurrentEpoch and isEpochValid.
        session.epoch = epoch
        // Cancel account and takeover notifications
        val mgr = context.getSystemService(NotificationManager::class.java)
        if (mgr != null) {
            try {
                for (sbn in mgr.activeNotifications) {
                    val ch = sbn.notification.channelId
                    if (ch == "account" || ch == "takeover") {
                        mgr.cancel(sbn.id)
                    }
                }
            } catch (_: Exception) {}
        }
        return true
    }

    /** Checks the given session cookies against the stored credential for [expected] and installs them. */
    @JvmStatic
    fun installSessionCookies(ctx: Context, expected: SessionInfo, cookies: List<String>, deviceId: String): Boolean {
        synchronized(stateLock) {
            val readState = { loadState(ctx) }
            val stillValid = { isCurrentEpoch(expected.epoch) }
            val verifier = CookieVerifier()
            verifier.credentialReader = readState
            verifier.stillValid = stillValid
            return verifier.verify(expected, cookies, deviceId)
        }
    }

    // ---- Private implementation ----

    private val sessionCookie: CookieState get() = SessionHelper.getSessionCookie()

    /**
     * Fetch account user identity. Callers distinguish "verified no user" (SignedOut)
     * from "can't confirm" (UnknownIdentity).
     * Cookie identity is re-validated after the network call — a stale identity
     * from before a concurrent login cannot leak through.
     */
    @JvmStatic
    fun fetchAccountUser(): AccountStatus {
        val cookie = sessionCookie
        // Capture cookie account for post-network identity re-validation.
        // Signed-out session = cannot confirm.
        val unknown = UnknownIdentity
        val sessionAccount = when (cookie) {
            CookieUnreadable -> return AccountStatus(unknown)
            is CookieHeader -> cookie.header ?: return AccountStatus(SignedOut)
        }
        val result: AccountIdentity = try {
            val client = SessionHelper.getClient()
            val builder = SessionHelper.newRequestBuilder("/api/account", sessionAccount)
            builder.get()
            val request = builder.build()
            client.newCall(request).execute().use { resp ->
                val body = resp.body?.string()
                when (resp.code) {
                    200 -> try {
                        val user = JSONObject(body ?: "{}").opt("user") as? String
                        // A 200 response counts only with a non-empty string "user".
                        if (!user.isNullOrEmpty()) UserState(user) else unknown // 200 but unparseable = cannot confirm
                    } catch (_: Exception) {
                        unknown
                    }
                    401 -> SignedOut // definitive — session rejected by server
                    else -> unknown // any other code = indeterminate
                }
            }
        } catch (_: Exception) {
            unknown // network failure = transient — indeterminate
        }
        // Re-validate: keep the result only if the session is still the same
        val current = sessionCookie
        // The result is kept only if the same account is still signed in after the call. Otherwise
        // the answer is UnknownIdentity.
        val verifiedIdentity = if (current is CookieHeader && current.header == sessionAccount)
                result else unknown // identity changed = cannot confirm
        return AccountStatus(verifiedIdentity)
    }

    @JvmStatic
    fun uploadPushToken(ctx: Context, epoch: Long, stillValid: () -> Boolean) {
        // The token is sent only when the epoch is current, it differs from the last sent token,
        // the credential is connected, and the session cookie's data claim equals that device id.
        if (epoch != sessionEpoch || !stillValid()) return
        val token = Prefs.get("pushToken") ?: return
        if (token == Prefs.get("pushTokenSent")) return
        // Strict guard: credential must be connected
        val state = loadState(ctx)
        val deviceId = (state as? Present)?.credentials?.deviceId ?: return
        // Session re-read AFTER credential read — both from current state
        val cookie = sessionCookie
        val cookieHeader = (cookie as? CookieHeader)?.header ?: return
        val dataClaim = SessionHelper.extractDataClaim(cookieHeader) ?: return
        if (dataClaim != deviceId) return
        val body = JSONObject()
            .put("pushToken", token).put("appVersion", "1.0.1").toString()
        try {
            val client = SessionHelper.getClient()
            // The device id is percent-encoded so it stays a single path segment.
            val req = SessionHelper.buildRequest("/api/devices/" + FileNames.percentEncode(deviceId), "PATCH", body, cookieHeader)
            client.newCall(req).execute().use { resp ->
                // Re-validate: credential + session must still match
                val latest = loadState(ctx)
                val credOk = (latest as? Present)?.credentials?.deviceId == deviceId
                val latestCookie = sessionCookie
                val sessOk = (latestCookie as? CookieHeader)?.header == cookieHeader
                // Every pre-call check is repeated after the response, including that the token
                // itself is unchanged. A token replaced during the call is therefore not marked as
                // sent and is uploaded on the next run. Any code other than 204 leaves
                // pushTokenSent unchanged.
                if (resp.code == 204 && epoch == sessionEpoch && stillValid() && credOk && sessOk &&
                    Prefs.get("pushToken") == token
                ) {
                    Prefs.put("pushTokenSent", token)
                }
            }
        } catch (_: IOException) {
            // pushTokenSent NOT updated
        }
    }

    @JvmStatic
    fun fetchLoginStatus(cookie: String?): UserStatus {
        // A null cookie is signed out without a request. Any failure gives UNKNOWN.
        if (cookie == null) return UserStatus.SIGNED_OUT
        return try {
            val client = SessionHelper.getClient()
            val builder = SessionHelper.newRequestBuilder("/api/devices", cookie)
            builder.get()
            val request = builder.build()
            client.newCall(request).execute().use { resp ->
                when (resp.code) {
                    200 -> UserStatus.LOGGED_IN
                    401 -> UserStatus.SIGNED_OUT
                    else -> UserStatus.UNKNOWN
                }
            }
        } catch (_: Exception) { UserStatus.UNKNOWN }
    }

    @JvmStatic
    fun parseDeviceList(body: String?, deviceId: String): DeviceListState {
        return try {
            if (body == null) return DeviceListState.UNKNOWN
            val devices = JSONObject(body).opt("devices") as? JSONArray
            if (devices == null) return DeviceListState.UNKNOWN
            var foundCurrent = false
            val seen = HashSet<String>()
            for (i in 0 until devices.length()) {
                val device = devices.opt(i) as? JSONObject ?: return DeviceListState.UNKNOWN
                val id = device.opt("deviceId") as? String ?: return DeviceListState.UNKNOWN
                // Empty or repeated ids make the whole list UNKNOWN, as does any malformed entry.
                if (id.isEmpty() || !seen.add(id)) return DeviceListState.UNKNOWN
                val current = device.opt("current") as? Boolean ?: return DeviceListState.UNKNOWN
                if (!listOf("name", "platform", "appVersion").all { device.opt(it) is String }) return DeviceListState.UNKNOWN
                if (!listOf("createdAt", "lastSeen").all { device.opt(it) is Number }) return DeviceListState.UNKNOWN
                // The "current" flag must be true exactly for the requested device. For example,
                // our id with current=false makes the whole list UNKNOWN.
                if (current != (id == deviceId)) return DeviceListState.UNKNOWN // response contradicts request
                if (id == deviceId) foundCurrent = true
                // OTHER devices are accepted (not required to be current)
            }
            // An empty list gives OTHER.
            if (foundCurrent) DeviceListState.CURRENT else DeviceListState.OTHER
        } catch (_: Exception) { DeviceListState.UNKNOWN }
    }

    /** Verify device credential by opening an actual session. Returns session Response. */
    @JvmStatic
    fun loginWithCredentials(creds: DeviceCredentials): SessionCheck = try {
        val client = SessionHelper.getClient()
        val req = buildSessionRequest(creds)
        client.newCall(req).execute().use { resp ->
            parseLoginResponse(resp.code, resp.body?.string(), resp.headers.values("Set-Cookie"), creds)
        }
    } catch (e: CancellationException) { // cooperative cancel must propagate, not become Failure
        throw e
    } catch (_: Exception) { OfflineDevice(creds.deviceId) }

    /** Suspending variant of [loginWithCredentials]. */
    @JvmStatic
    suspend fun awaitLogin(creds: DeviceCredentials): SessionCheck = try {
        val client = SessionHelper.getClient()
        val req = buildSessionRequest(creds)
        SessionHelper.awaitCall(client.newCall(req), SessionCallObserver()) { code, body, cookies ->
            parseLoginResponse(code, body, cookies, creds)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) { OfflineDevice(creds.deviceId) }

    @JvmStatic
    fun buildSessionRequest(creds: DeviceCredentials) =
        SessionHelper.buildRequest(
            "/api/devices/session",
            "POST",
            JSONObject().put("deviceId", creds.deviceId).put("deviceSecret", creds.deviceSecret).toString(),
            null,
        )

    // Maps the session response; success requires a session cookie whose claim matches the device id
    @JvmStatic
    fun parseLoginResponse(code: Int, body: String?, cookies: List<String>, creds: DeviceCredentials): SessionCheck {
        val deviceId = creds.deviceId
        return when (code) {
            200 -> try {
                if (body == null) return OfflineDevice(deviceId)
                val name = JSONObject(body)
                    .opt("name")
                    .let { it as? String }
                    ?: return OfflineDevice(deviceId)
                if (name.isBlank()) return OfflineDevice(deviceId)
                // Success also requires a session cookie whose data claim names this device. A 200
                // response with a blank name or a mismatched cookie is a failure.
                val cookie = SessionHelper.sessionCookieFromSetCookie(cookies) ?: return OfflineDevice(deviceId)
                if (SessionHelper.extractDataClaim(cookie) != deviceId) return OfflineDevice(deviceId)
                SessionConfirmed(cookies, name, deviceId)
            } catch (e: Exception) { OfflineDevice(deviceId) }
            401 -> SessionRejected(deviceId)
            else -> OfflineDevice(deviceId)
        }
    }

    /**
     * Materializes [source] to a file and hands it to [handler]. The staging session is
     * discarded afterwards unless it was committed.
     */
    @JvmStatic
    suspend fun withStagedFile(
        staging: StagingDirectory,
        source: FileSource,
        handler: suspend (File, StagingDirectory) -> Boolean,
    ): Boolean {
        try {
            // A null file returns false. The finally block still discards an uncommitted staging
            // session.
            val file = withContext(Dispatchers.IO) { source.toFile() } ?: return false
            // Once the handler starts it runs to completion, even if the caller is cancelled.
            return withContext(NonCancellable) { handler(file, staging) }
        } finally {
            if (!staging.committed) {
                // Discarding runs under NonCancellable so cleanup also happens on cancellation.
                withContext(NonCancellable + Dispatchers.IO) { staging.discard() }
            }
        }
    }

    /** Runs [call] and maps aborts, rejected responses and I/O failures to an [UploadCallOutcome]. */
    @JvmStatic
    suspend fun runTrackedCall(
        call: Call,
        target: CallTarget,
        index: Int,
        handler: ResponseHandler,
        observer: CallObserver,
    ): UploadCallOutcome = try {
        SessionHelper.awaitCall(call, observer) { code, body, cookies ->
            handler.handle(code, body, cookies, index, target)
        }
    } catch (_: CallAbortedException) {
        Aborted.INSTANCE
    } catch (_: ResponseRejectedException) {
        // A rejected response is reported as Completed, not Failed.
        Completed(200, 8, target.isSendable(), false)
    } catch (e: CancellationException) {
        // Exceptions other than those listed here propagate to the caller.
        throw e
    } catch (_: IOException) {
        Failure(target.isSendable())
    }

    /**
     * Each call gets its own listener, so no listener state is shared between calls.
     */
    override fun create(call: Call): EventListener = UploadCancelListener()
}
