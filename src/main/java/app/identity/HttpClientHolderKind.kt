package app.identity

/** The account identity the server confirmed for the session cookie. */
sealed interface HttpClientHolderKind

/** The server says there is no user, or there is no cookie. */
data object Unregistered : HttpClientHolderKind

/** Signed in as [user]. */
data class UserState(val user: String) : HttpClientHolderKind

/** The identity could not be confirmed. */
data object UnknownSentinel : HttpClientHolderKind
