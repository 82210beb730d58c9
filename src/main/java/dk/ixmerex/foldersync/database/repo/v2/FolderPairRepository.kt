package dk.ixmerex.foldersync.database.repo.v2

import dk.ixmerex.foldersync.database.model.v2.FilterV2
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2

/**
 * The v2 folder pairs with their filters and schedules. Deleting a pair also deletes its filters, schedules,
 * logs, synced-file state and webhooks.
 */
interface FolderPairRepository {
    fun getFolderPairs(): List<FolderPairV2>

    fun getFolderPair(id: Int): FolderPairV2?

    fun getFolderPairsForAccount(accountId: Int): List<FolderPairV2>

    /** Inserts (id 0) or updates [folderPair]; returns it with its id set. */
    fun upsertFolderPair(folderPair: FolderPairV2): FolderPairV2

    fun deleteFolderPair(folderPair: FolderPairV2)

    fun getFilters(folderPairId: Int): List<FilterV2>

    fun upsertFilter(filter: FilterV2): FilterV2

    fun deleteFilter(filter: FilterV2)

    fun getSchedule(scheduleId: Int): ScheduleV2?

    fun getSchedules(folderPairId: Int): List<ScheduleV2>

    fun upsertSchedule(schedule: ScheduleV2): ScheduleV2

    fun deleteSchedule(schedule: ScheduleV2)
}

/** The v2 folder pair store, [FolderPairRepository], as the screens look it up. */
typealias FolderPairV2Repository = FolderPairRepository
