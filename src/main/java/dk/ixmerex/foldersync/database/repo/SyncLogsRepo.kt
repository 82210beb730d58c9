package dk.ixmerex.foldersync.database.repo

import dk.ixmerex.foldersync.database.model.SyncLog

/** The v1 sync logs; lists are newest first. */
interface SyncLogsRepo {
    fun getSyncLogs(folderPairId: Int): List<SyncLog>

    /** The [limit] newest logs over all v1 pairs. */
    fun getLatestSyncLogs(limit: Int): List<SyncLog>

    fun getLastSyncLog(folderPairId: Int): SyncLog?

    fun getSyncLog(id: Int): SyncLog?

    /** Inserts (id 0) or updates [syncLog]; returns it with its id set. */
    fun upsertSyncLog(syncLog: SyncLog): SyncLog

    fun deleteSyncLog(syncLog: SyncLog)

    fun deleteSyncLogs(folderPairId: Int)

    /** Deletes all but the [keep] newest logs of the pair; returns how many were deleted. */
    fun deleteOldSyncLogs(folderPairId: Int, keep: Int): Int

    /** Marks logs left [dk.ixmerex.foldersync.enums.SyncStatus.InProgress] (by a crash) as failed. */
    fun resetFailedSyncLogs()
}
