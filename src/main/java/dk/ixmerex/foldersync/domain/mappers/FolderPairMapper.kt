package dk.ixmerex.foldersync.domain.mappers

import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.FolderPair
import dk.ixmerex.foldersync.database.model.Schedule
import dk.ixmerex.foldersync.database.model.SyncRule
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.SyncRuleRepository
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.sync.SyncManager

/** Where a folder pair stands in the sync engine. */
enum class FolderPairSyncState {
    Idle,
    Queued,
    Running,
    Paused,
}

/** A folder pair as lists show it, with its sync state. */
data class FolderPairUiItem(
    val info: FolderPairInfo,
    val syncState: FolderPairSyncState,
)

/** A v1 pair with its schedules and sync rules, for its details screen. */
data class FolderPairV1Details(
    val item: FolderPairUiItem,
    val schedules: List<Schedule>,
    val syncRules: List<SyncRule>,
)

/** Maps stored folder pairs to what the folder pair screens show (the ctor is fixed by the module's binding). */
class FolderPairMapper(
    preferenceManager: PreferenceManager,
    private val syncManager: SyncManager,
    private val syncRuleRepository: SyncRuleRepository,
    private val folderPairRepository: FolderPairRepository,
    accountMapper: AccountMapper,
) {
    fun toUiItem(info: FolderPairInfo) = FolderPairUiItem(
        info,
        when {
            syncManager.isPaused(info) -> FolderPairSyncState.Paused
            syncManager.isRunning(info) -> FolderPairSyncState.Running
            syncManager.isQueued(info) -> FolderPairSyncState.Queued
            else -> FolderPairSyncState.Idle
        },
    )

    fun toDetails(folderPair: FolderPair): FolderPairV1Details = FolderPairV1Details(
        toUiItem(folderPair.toFolderPairInfo()),
        folderPairRepository.getSchedules(folderPair.id),
        syncRuleRepository.getSyncRules(folderPair.id),
    )
}
