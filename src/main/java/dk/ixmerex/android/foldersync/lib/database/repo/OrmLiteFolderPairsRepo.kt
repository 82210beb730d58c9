/*
 * Stores v1 folder pairs and their schedules through the OrmLiteRepo helpers and the DaoService
 * extensions. Pairs are read ordered by sortIndex, then id. Schedules are queried, upserted and
 * deleted directly through the Schedule DAO. deleteFolderPair clears every child row keyed by the
 * pair's id before deleting the pair itself, all in one transaction.
 */
package dk.ixmerex.android.foldersync.lib.database.repo

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.foldersync.database.model.FolderPair
import dk.ixmerex.foldersync.database.model.Schedule
import dk.ixmerex.foldersync.database.model.Webhook
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.SyncRuleRepository
import dk.ixmerex.foldersync.database.repo.SyncedFilesRepo
import dk.ixmerex.foldersync.database.repo.SyncLogsRepo

/**
 * The v1 folder pairs and their schedules in SQLite. Deleting a pair also deletes, in one transaction, its
 * schedules and webhooks and, through their repositories, its sync rules, logs and synced-file state.
 */
class OrmLiteFolderPairsRepo(
    daoService: DaoService,
    private val syncRulesRepo: SyncRuleRepository,
    private val syncLogsRepo: SyncLogsRepo,
    private val syncedFilesRepo: SyncedFilesRepo,
) : OrmLiteRepo<FolderPair, Int>(daoService, FolderPair::class.java),
    FolderPairRepository {
    override fun getFolderPairs(): List<FolderPair> = all("sortIndex")

    override fun getFolderPair(id: Int): FolderPair? = find(id)

    /**
     * Matches on the account_id foreign-key column, ordered by sortIndex, then id.
     */
    override fun getFolderPairsForAccount(accountId: Int): List<FolderPair> =
        where("account_id", accountId, "sortIndex")

    override fun upsertFolderPair(folderPair: FolderPair): FolderPair = save(folderPair)

    override fun deleteFolderPair(folderPair: FolderPair) = inTransaction {
        val id = folderPair.id
        // The children go first, while the pair's id is still at hand. If any step throws, the
        // transaction rolls back every deletion made so far.
        daoService.deleteWhere(Schedule::class.java, "folderPairId", id)
        daoService.deleteWhere(Webhook::class.java, "folderPairId", id)
        syncRulesRepo.deleteSyncRules(id)
        syncLogsRepo.deleteSyncLogs(id)
        syncedFilesRepo.deleteSyncedFiles(id)
        remove(folderPair)
    }

    /**
     * Schedules come ordered by id, the default order of select.
     */
    override fun getSchedules(folderPairId: Int): List<Schedule> =
        daoService.select(Schedule::class.java, "folderPairId", folderPairId)

    override fun upsertSchedule(schedule: Schedule): Schedule = daoService.upsert(Schedule::class.java, schedule)

    override fun deleteSchedule(schedule: Schedule) = daoService.delete(Schedule::class.java, schedule)
}
