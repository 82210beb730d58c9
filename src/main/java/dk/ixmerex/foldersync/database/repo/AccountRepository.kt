package dk.ixmerex.foldersync.database.repo

import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.enums.UiSortingType

/** The accounts, including the built-in "Local filesystem" system account that always exists. */
interface AccountRepository {
    /** All accounts in [sorting] order; system accounts only with [includeSystemAccounts]. */
    fun getAccountsList(
        includeSystemAccounts: Boolean = false,
        sorting: UiSortingType = UiSortingType.User,
    ): List<Account>

    fun getAccount(id: Int): Account?

    /** The built-in local-storage account. */
    fun getLocalAccount(): Account

    /** Inserts (id 0) or updates [account]; returns it with its id set. */
    fun upsertAccount(account: Account): Account

    fun deleteAccount(account: Account)
}
