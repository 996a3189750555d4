package app.sync

import app.identity.AccountIdentity

/** The result of `GET /api/account`. */
data class AccountStatus(val identity: AccountIdentity)
