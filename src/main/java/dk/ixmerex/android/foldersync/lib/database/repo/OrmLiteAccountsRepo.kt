/*
 * Stores accounts through the OrmLiteRepo helpers and keeps the local-storage system account in
 * place. getLocalAccount finds that account or saves a new one, and getAccountsList calls it first
 * whenever system accounts are wanted. deleteAccount removes the account's v1 and v2 folder pairs
 * through their repositories before the account row, all inside one transaction.
 */
package dk.ixmerex.android.foldersync.lib.database.repo

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.enums.UiSortingType
import java.util.Date
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository as FolderPairRepositoryV2

/**
 * The accounts in SQLite. Keeps the built-in local-storage system account named [localAccountName], created on
 * first use. Deleting an account also deletes the v1 and v2 folder pairs that use it (with all they own).
 */
class OrmLiteAccountsRepo(
    daoService: DaoService,
    private val folderPairsRepo: FolderPairRepository,
    private val folderPairsRepoV2: FolderPairRepositoryV2,
    private val localAccountName: String,
) : OrmLiteRepo<Account, Int>(daoService, Account::class.java),
    AccountRepository {
    override fun getAccountsList(includeSystemAccounts: Boolean, sorting: UiSortingType): List<Account> {
        // Called only for its side effect: it creates the local account if it is missing, so the
        // query below includes it.
        if (includeSystemAccounts) getLocalAccount()
        // Rows come ordered by sortIndex, then id; the User sorting keeps exactly that order.
        val accounts = all("sortIndex").filter { includeSystemAccounts || !it.isSystemAccount }
        return when (sorting) {
            UiSortingType.User -> accounts
            // Lowercasing makes both alphabetical orders case-insensitive, so "beta" sorts between
            // "Alpha" and "Gamma".
            UiSortingType.AlphabeticalAsc -> accounts.sortedBy { it.name.lowercase() }
            UiSortingType.AlphabeticalDesc -> accounts.sortedByDescending { it.name.lowercase() }
        }
    }

    override fun getAccount(id: Int): Account? = find(id)

    /**
     * Synchronized, so two concurrent first calls on this instance can't both find nothing and
     * create two local accounts.
     */
    @Synchronized
    override fun getLocalAccount(): Account =
        where("isSystemAccount", true).firstOrNull { it.type == CloudClientType.LocalStorage }
            ?: save(
                Account(
                    name = localAccountName,
                    type = CloudClientType.LocalStorage,
                    isSystemAccount = true,
                    createdDate = Date(),
                ),
            )

    override fun upsertAccount(account: Account): Account = save(account)

    /**
     * If any folder-pair deletion throws, the transaction rolls back everything, including the
     * account row.
     */
    override fun deleteAccount(account: Account) = inTransaction {
        folderPairsRepo.getFolderPairsForAccount(account.id).forEach(folderPairsRepo::deleteFolderPair)
        folderPairsRepoV2.getFolderPairsForAccount(account.id).forEach(folderPairsRepoV2::deleteFolderPair)
        remove(account)
    }
}
