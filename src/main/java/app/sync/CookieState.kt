package app.sync

/** What the WebView cookie store holds for the base URL. */
sealed interface CookieState

/** The cookie store could not be read. */
data object CookieUnreadable : CookieState

/** The cookie store was readable; [header] is its whole Cookie header, or null when empty. */
data class CookieHeader(@JvmField val header: String?) : CookieState
