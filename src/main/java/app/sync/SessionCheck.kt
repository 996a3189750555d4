package app.sync

/** The result of a device login (`POST /api/devices/session`). */
sealed interface SessionCheck

/** Signed in: the Set-Cookie values, the account name and the device id. */
data class SessionConfirmed(val cookies: List<String>, val name: String, val deviceId: String) : SessionCheck

/** A transient failure, or no network. */
data class OfflineDevice(val deviceId: String?) : SessionCheck

/** The server rejected the credential (401): the device is revoked. */
data class SessionRejected(val deviceId: String) : SessionCheck

/** No usable stored credential, or it belongs to another device. */
data object SessionMismatch : SessionCheck
