package dk.ixmerex.foldersync.database.repo

import dk.ixmerex.foldersync.database.model.FolderPair
import dk.ixmerex.foldersync.database.model.Schedule

/** The v1 folder pairs and their schedules. Deleting a pair also deletes its schedules, rules, logs and state. */
interface FolderPairRepository {
    fun getFolderPairs(): List<FolderPair>

    fun getFolderPair(id: Int): FolderPair?

    fun getFolderPairsForAccount(accountId: Int): List<FolderPair>

    /** Inserts (id 0) or updates [folderPair]; returns it with its id set. */
    fun upsertFolderPair(folderPair: FolderPair): FolderPair

    fun deleteFolderPair(folderPair: FolderPair)

    fun getSchedules(folderPairId: Int): List<Schedule>

    fun upsertSchedule(schedule: Schedule): Schedule

    fun deleteSchedule(schedule: Schedule)
}
