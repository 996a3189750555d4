package app.identity

/** The account identity the server confirmed for the session cookie. */
sealed interface AccountIdentity

/** The server says there is no user, or there is no cookie. */
data object SignedOut : AccountIdentity

/** Signed in as [user]. */
data class UserState(val user: String) : AccountIdentity

/** The identity could not be confirmed. */
data object UnknownIdentity : AccountIdentity
