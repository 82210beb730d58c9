package dk.ixmerex.android.foldersync.ui.folderpairs.v2

import dk.ixmerex.android.foldersync.ui.folderpairs.saveRows
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.v2.FilterV2
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2
import dk.ixmerex.foldersync.database.model.v2.WebhookV2
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo
import dk.ixmerex.foldersync.database.repo.v2.SyncPairRepo
import dk.ixmerex.foldersync.database.repo.v2.SyncStateRepo
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import dk.ixmerex.foldersync.domain.mappers.FolderPairMapper
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.services.AppStartupTasks
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.foldersync.tasks.TaskRunner
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.util.Date

/** A v2 pair with everything its details screen edits. */
data class FolderPairV2Details(
    val folderPair: FolderPairV2,
    val schedules: List<ScheduleV2>,
    val filters: List<FilterV2>,
    val webhooks: List<WebhookV2>,
)

/** Reading, saving, deleting, syncing and analyzing v2 folder pairs, for the list and details screens. Blocking. */
interface FolderPairV2State {
    /** Pair [id] with its parts; with [asCopy] all ids are 0, so saving makes a new pair. Null when missing. */
    fun load(id: Int, asCopy: Boolean): FolderPairV2Details?

    /** Saves the pair and its parts (parts no longer listed are deleted); returns the saved pair. */
    fun save(details: FolderPairV2Details): FolderPairV2

    fun delete(folderPair: FolderPairV2)

    fun syncNow(folderPair: FolderPairV2)

    /** Starts an analyze (dry) run; returns its task id. */
    fun analyze(folderPair: FolderPairV2): Int
}

/**
 * [FolderPairV2State] over the v2 stores. Saving a pair whose folders or accounts changed drops its synced-file
 * state (it described other folders), starts watching its local folder when it syncs on changes, and has the
 * engine schedule its next runs again.
 */
class FolderPairV2UseCaseImpl(
    private val folderPairRepoV2: FolderPairRepository,
    accountRepository: AccountRepository,
    private val syncStateRepo: SyncStateRepo,
    syncLogsRepo: SyncLogsRepo,
    private val syncPairRepo: SyncPairRepo,
    private val syncManager: SyncManager,
    folderPairMapper: FolderPairMapper,
    accountMapper: AccountMapper,
    preferenceManager: PreferenceManager,
    private val taskRunner: TaskRunner,
    private val appStartupTasks: AppStartupTasks,
) : FolderPairV2State {

    override fun load(id: Int, asCopy: Boolean): FolderPairV2Details? {
        val pair = folderPairRepoV2.getFolderPair(id) ?: return null
        val details = FolderPairV2Details(
            pair,
            folderPairRepoV2.getSchedules(id),
            folderPairRepoV2.getFilters(id),
            syncPairRepo.getWebhooks(id),
        )
        return if (!asCopy) details else FolderPairV2Details(
            pair.copy(id = 0, createdDate = null, hasPendingSync = false, instantSyncScheduleId = null),
            details.schedules.map { it.copy(id = 0) },
            details.filters.map { it.copy(id = 0) },
            details.webhooks.map { it.copy(id = 0) },
        )
    }

    override fun save(details: FolderPairV2Details): FolderPairV2 {
        val old = folderPairRepoV2.getFolderPair(details.folderPair.id)
        val pair = folderPairRepoV2.upsertFolderPair(details.folderPair.copy(createdDate = details.folderPair.createdDate ?: Date()))
        val id = pair.id
        if (old != null && (old.left.id != pair.left.id || old.right.id != pair.right.id ||
                old.leftFolderPath != pair.leftFolderPath || old.rightFolderPath != pair.rightFolderPath)
        ) {
            syncStateRepo.deleteSyncedFiles(id)
        }
        saveRows(folderPairRepoV2.getSchedules(id), details.schedules.map { it.copy(folderPairId = id) }, { it.id },
            { folderPairRepoV2.upsertSchedule(it) }, folderPairRepoV2::deleteSchedule)
        saveRows(folderPairRepoV2.getFilters(id), details.filters.map { it.copy(folderPairId = id) }, { it.id },
            { folderPairRepoV2.upsertFilter(it) }, folderPairRepoV2::deleteFilter)
        saveRows(syncPairRepo.getWebhooks(id), details.webhooks.map { it.copy(folderPairId = id) }, { it.id },
            { syncPairRepo.upsertWebhook(it) }, syncPairRepo::deleteWebhook)
        if (pair.isInstantSyncEnabled()) appStartupTasks.startMonitoringDirectory(pair.localPath, pair.toFolderPairInfo())
        syncManager.onUiActive()
        AppLogger.i(logTag(this), "Folder pair $id saved")
        return pair
    }

    override fun delete(folderPair: FolderPairV2) {
        syncManager.cancelSync(folderPair.toFolderPairInfo())
        folderPairRepoV2.deleteFolderPair(folderPair)
        AppLogger.i(logTag(this), "Folder pair ${folderPair.id} deleted")
    }

    override fun syncNow(folderPair: FolderPairV2) = syncManager.syncNow(folderPair.toFolderPairInfo())

    override fun analyze(folderPair: FolderPairV2): Int = taskRunner.runAnalyzeTask(folderPair.toFolderPairInfo())
}
