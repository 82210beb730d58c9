/*
 * Serves the v2 folder pairs from the shared ORMLite base. Their filter and schedule tables are
 * reached through daoService helpers, since the base dao handles only FolderPairV2. Pairs are
 * listed by sortIndex, and the account query builds its own ORMLite statement. Filters and
 * schedules link to a pair by the folderPairId column, and the pair delete clears every child
 * table before the pair row, inside inTransaction.
 */
package dk.ixmerex.android.foldersync.lib.database.repo.v2

import com.j256.ormlite.stmt.SelectArg
import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteRepo
import dk.ixmerex.android.foldersync.lib.database.repo.delete
import dk.ixmerex.android.foldersync.lib.database.repo.deleteWhere
import dk.ixmerex.android.foldersync.lib.database.repo.select
import dk.ixmerex.android.foldersync.lib.database.repo.upsert
import dk.ixmerex.foldersync.database.model.v2.FilterV2
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2
import dk.ixmerex.foldersync.database.model.v2.SyncLogV2
import dk.ixmerex.foldersync.database.model.v2.SyncedFileV2
import dk.ixmerex.foldersync.database.model.v2.WebhookV2
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository

/**
 * The v2 folder pairs with their filters and schedules in SQLite. Deleting a pair also deletes, in one transaction,
 * its filters, schedules, logs, synced-file state and webhooks.
 */
class OrmLiteFolderPairsRepoV2(daoService: DaoService) :
    OrmLiteRepo<FolderPairV2, Int>(daoService, FolderPairV2::class.java),
    FolderPairRepository {
    override fun getFolderPairs(): List<FolderPairV2> = all("sortIndex")

    override fun getFolderPair(id: Int): FolderPairV2? = find(id)

    /**
     * Matches a pair when the account is on either side. With account 3 on the left of pair A and
     * on the right of pair B, both come back, ordered by sortIndex and then by id to break ties.
     * SelectArg binds the id as a statement argument rather than as text in the query.
     */
    override fun getFolderPairsForAccount(accountId: Int): List<FolderPairV2> = dao.queryBuilder()
        .orderBy("sortIndex", true).orderBy("id", true)
        .apply { where().eq("left_id", SelectArg(accountId)).or().eq("right_id", SelectArg(accountId)) }.query()

    override fun upsertFolderPair(folderPair: FolderPairV2): FolderPairV2 = save(folderPair)

    override fun deleteFolderPair(folderPair: FolderPairV2) = inTransaction {
        listOf(FilterV2::class.java, ScheduleV2::class.java, SyncedFileV2::class.java, WebhookV2::class.java)
            .forEach { daoService.deleteWhere(it, "folderPairId", folderPair.id) }
        // Sync logs link through the folderPair_id column, not folderPairId like the other four
        // tables, so they take a separate call.
        daoService.deleteWhere(SyncLogV2::class.java, "folderPair_id", folderPair.id)
        // The pair row goes last, after every row keyed to its id.
        remove(folderPair)
    }

    override fun getFilters(folderPairId: Int): List<FilterV2> =
        daoService.select(FilterV2::class.java, "folderPairId", folderPairId)

    override fun upsertFilter(filter: FilterV2): FilterV2 = daoService.upsert(FilterV2::class.java, filter)

    override fun deleteFilter(filter: FilterV2) = daoService.delete(FilterV2::class.java, filter)

    /**
     * ORMLite's queryForId gives null when no schedule has that id.
     */
    override fun getSchedule(scheduleId: Int): ScheduleV2? =
        daoService.dao<ScheduleV2, Int>(ScheduleV2::class.java).queryForId(scheduleId)

    override fun getSchedules(folderPairId: Int): List<ScheduleV2> =
        daoService.select(ScheduleV2::class.java, "folderPairId", folderPairId)

    override fun upsertSchedule(schedule: ScheduleV2): ScheduleV2 = daoService.upsert(ScheduleV2::class.java, schedule)

    override fun deleteSchedule(schedule: ScheduleV2) = daoService.delete(ScheduleV2::class.java, schedule)
}
