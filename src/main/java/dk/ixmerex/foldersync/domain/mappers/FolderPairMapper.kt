package dk.ixmerex.foldersync.domain.mappers

import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.FolderPair
import dk.ixmerex.foldersync.database.model.Schedule
import dk.ixmerex.foldersync.database.model.SyncRule
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.ScheduleRepository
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

/**
 * A folder pair as lists show it: its accounts ([leftAccount] null for a v1 pair's local folder), its sync state,
 * and whether it syncs by itself (enabled, and scheduled/instant syncs not switched off in the settings).
 */
data class FolderPairUiItem(
    val info: FolderPairInfo,
    val leftAccount: AccountUiItem?,
    val rightAccount: AccountUiItem?,
    val syncState: FolderPairSyncState,
    val autoSyncActive: Boolean,
)

/** A v1 pair with its schedules and sync rules, for its details screen. */
data class FolderPairV1Details(
    val item: FolderPairUiItem,
    val schedules: List<Schedule>,
    val syncRules: List<SyncRule>,
)

/** Maps stored folder pairs to what the folder pair screens show. */
class FolderPairMapper(
    private val preferenceManager: PreferenceManager,
    private val syncManager: SyncManager,
    private val scheduleRepository: ScheduleRepository,
    private val folderPairRepository: FolderPairRepository,
    private val accountMapper: AccountMapper,
) {
    fun toUiItem(info: FolderPairInfo): FolderPairUiItem {
        val state = when {
            syncManager.isPaused(info) -> FolderPairSyncState.Paused
            syncManager.isRunning(info) -> FolderPairSyncState.Running
            syncManager.isQueued(info) -> FolderPairSyncState.Queued
            else -> FolderPairSyncState.Idle
        }
        val syncEnabled = !preferenceManager.getSyncDisabled()
        return when (info) {
            is FolderPairInfo.V1 -> FolderPairUiItem(
                info, null, info.folderPair.account?.let(accountMapper::toUiItem), state,
                syncEnabled && info.folderPair.isEnabled,
            )
            is FolderPairInfo.V2 -> FolderPairUiItem(
                info, accountMapper.toUiItem(info.folderPair.left), accountMapper.toUiItem(info.folderPair.right), state,
                syncEnabled && info.folderPair.isEnabled,
            )
        }
    }

    fun toDetails(folderPair: FolderPair): FolderPairV1Details = FolderPairV1Details(
        toUiItem(folderPair.toFolderPairInfo()),
        folderPairRepository.getSchedules(folderPair.id),
        scheduleRepository.getSyncRules(folderPair.id),
    )
}
