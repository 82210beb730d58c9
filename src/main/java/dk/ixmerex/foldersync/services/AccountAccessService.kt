package dk.ixmerex.foldersync.services

import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.database.model.Account

/** Whether an account can be used as it stands, for the account screen's signed-in state. */
class AccountAccessService {
    /** True for the local account, and for a cloud account that holds an access token. */
    fun hasAccess(account: Account): Boolean =
        account.type == CloudClientType.LocalStorage || !account.accessToken.isNullOrEmpty()
}
