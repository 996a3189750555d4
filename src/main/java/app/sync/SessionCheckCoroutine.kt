package app.sync

import android.content.Context
import app.sync.Absent as NetworkStateKind
import app.sync.Present as ConnectedState

/**
 * Checks the device state stored for [context] against the expected device id [sessionCookie].
 */
internal suspend fun checkSession(context: Context, sessionCookie: String): SessionCheck {
    val mismatch = SessionMismatch
    return when (val state = DeviceAuth.loadState(context)) {
        is ConnectedState -> {
            // Login is attempted only when the stored device id equals sessionCookie.
            if (state.credentials.deviceId != sessionCookie) {
                mismatch
            } else {
                DeviceAuth.awaitLogin(state.credentials)
            }
        }
        // Missing state counts as an offline device, while empty or unknown state counts as a
        // mismatch.
        NetworkStateKind.MISSING -> OfflineDevice(sessionCookie)
        NetworkStateKind.EMPTY, NetworkStateKind.UNKNOWN -> {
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
