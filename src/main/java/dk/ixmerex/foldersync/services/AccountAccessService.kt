package dk.ixmerex.foldersync.services

import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.database.repo.AccountRepository

/** Whether an account can be used as it stands, and ending a cloud account's sign-in. */
class AccountAccessService(private val accountRepository: AccountRepository) {

    /** True for the local account, and for a cloud account that holds an access token. */
    fun hasAccess(account: Account): Boolean =
        account.type == CloudClientType.LocalStorage || !account.accessToken.isNullOrEmpty()

    /** Forgets the account's tokens, so it must sign in again. */
    fun signOut(account: Account): Account =
        accountRepository.upsertAccount(account.copy(accessToken = null, refreshToken = null, tokenExpiresAt = null))
}
