package app.sync

import app.identity.HttpClientHolderKind

/** The result of `GET /api/account`. */
data class AccountStatus(val identity: HttpClientHolderKind)
