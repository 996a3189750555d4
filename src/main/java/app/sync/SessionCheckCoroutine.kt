package app.sync

import android.content.Context

/**
 * Checks the device state stored for [context] against the expected device id [deviceId].
 */
internal suspend fun checkSession(context: Context, deviceId: String): SessionCheck {
    val mismatch = SessionMismatch
    return when (val state = DeviceAuth.loadState(context)) {
        is Present -> {
            // Login is attempted only when the stored device id equals deviceId.
            if (state.credentials.deviceId != deviceId) {
                mismatch
            } else {
                DeviceAuth.awaitLogin(state.credentials)
            }
        }
        // Missing state counts as an offline device, while empty or unknown state counts as a
        // mismatch.
        Absent.MISSING -> OfflineDevice(deviceId)
        Absent.EMPTY, Absent.UNKNOWN -> {
            mismatch
        }
    }.let { result ->
        when (result) {
            is SessionConfirmed -> result
            is OfflineDevice -> result
            is SessionRejected -> result
            SessionMismatch -> mismatch
        }
    }
}

/** The session fetcher of the upload loop: a device login for [deviceId]. */
class SessionCheckCoroutine(private val context: Context, private val deviceId: String) {
    suspend operator fun invoke(): SessionCheck = checkSession(context, deviceId)
}
