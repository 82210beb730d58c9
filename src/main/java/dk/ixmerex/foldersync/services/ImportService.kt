package dk.ixmerex.foldersync.services

import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.util.Date

/**
 * An exported configuration, as JSON: accounts (no secrets: one signs in again) and v2 folder pairs, whose sides name
 * one of the file's accounts, or none (null) for the local storage account.
 */
@Serializable
data class ConfigurationFile(
    val accounts: List<ImportedAccount> = emptyList(),
    val folderPairs: List<ImportedFolderPair> = emptyList(),
)

@Serializable
data class ImportedAccount(val name: String, val type: CloudClientType, val loginName: String? = null)

@Serializable
data class ImportedFolderPair(
    val name: String,
    val leftAccount: String? = null,
    val leftFolderPath: String,
    val rightAccount: String? = null,
    val rightFolderPath: String,
    val syncDirection: SyncDirection = SyncDirection.TwoWay,
    val syncDeletions: Boolean = false,
    val syncOnChanges: Boolean = false,
    val enabled: Boolean = true,
)

/** How much an import added. */
data class ImportResult(val accounts: Int, val folderPairs: Int)

/** Imports a configuration file: adds its accounts, then its folder pairs on them. */
class ImportService(
    private val accountRepository: AccountRepository,
    private val folderPairService: FolderPairService,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Reads [file] whole before adding anything, so a damaged file or an unknown account name adds nothing. */
    fun importConfiguration(file: File): ImportResult {
        val config = json.decodeFromString(ConfigurationFile.serializer(), file.readText())
        val names = config.accounts.map { it.name }
        config.folderPairs.flatMap { listOfNotNull(it.leftAccount, it.rightAccount) }
            .forEach { require(it in names) { "Folder pair refers to unknown account \"$it\"" } }

        val added = config.accounts.associate { imported ->
            imported.name to accountRepository.upsertAccount(
                Account(name = imported.name, type = imported.type, loginName = imported.loginName, createdDate = Date()),
            )
        }
        val local by lazy { accountRepository.getLocalAccount() }
        config.folderPairs.forEach { pair ->
            folderPairService.saveFolderPair(
                FolderPairV2(
                    name = pair.name,
                    left = pair.leftAccount?.let(added::getValue) ?: local,
                    leftFolderPath = pair.leftFolderPath,
                    right = pair.rightAccount?.let(added::getValue) ?: local,
                    rightFolderPath = pair.rightFolderPath,
                    syncDirection = pair.syncDirection,
                    syncDeletions = pair.syncDeletions,
                    syncOnChanges = pair.syncOnChanges,
                    isEnabled = pair.enabled,
                ),
            )
        }
        AppLogger.i(logTag(this), "Imported ${added.size} account(s), ${config.folderPairs.size} folder pair(s)")
        return ImportResult(added.size, config.folderPairs.size)
    }
}
