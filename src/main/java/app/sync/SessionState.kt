package app.sync

/** What the WebView cookie store holds for the base URL. */
sealed interface SessionState

/** The cookie store could not be read. */
data object NoneState : SessionState

/** The cookie store was readable; [header] is its whole Cookie header, or null when empty. */
data class ValueState(@JvmField val header: String?) : SessionState
