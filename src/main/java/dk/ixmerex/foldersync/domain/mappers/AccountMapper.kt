package dk.ixmerex.foldersync.domain.mappers

import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository as FolderPairRepositoryV2

/** An account as lists show it: with how many folder pairs (v1 and v2) use it. */
data class AccountUiItem(
    val account: Account,
    val folderPairCount: Int,
)

/** Maps stored accounts to [AccountUiItem]s. */
class AccountMapper(
    private val folderPairRepository: FolderPairRepository,
    private val folderPairRepositoryV2: FolderPairRepositoryV2,
) {
    fun toUiItem(account: Account) = AccountUiItem(
        account,
        folderPairRepository.getFolderPairsForAccount(account.id).size +
            folderPairRepositoryV2.getFolderPairsForAccount(account.id).size,
    )
}
