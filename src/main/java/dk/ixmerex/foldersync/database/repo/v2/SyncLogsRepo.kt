package dk.ixmerex.foldersync.database.repo.v2

import dk.ixmerex.foldersync.database.model.v2.SyncLogV2

/** The v2 sync logs; lists are newest first. */
interface SyncLogsRepo {
    fun getSyncLogs(folderPairId: Int): List<SyncLogV2>

    /** The [limit] newest logs over all v2 pairs. */
    fun getLatestSyncLogs(limit: Int): List<SyncLogV2>

    fun getLastSyncLog(folderPairId: Int): SyncLogV2?

    fun getSyncLog(id: Int): SyncLogV2?

    /** Inserts (id 0) or updates [syncLog]; returns it with its id set. */
    fun upsertSyncLog(syncLog: SyncLogV2): SyncLogV2

    fun deleteSyncLog(syncLog: SyncLogV2)

    fun deleteSyncLogs(folderPairId: Int)

    /** Deletes all but the [keep] newest logs of the pair; returns how many were deleted. */
    fun deleteOldSyncLogs(folderPairId: Int, keep: Int): Int

    /** Marks logs left [dk.ixmerex.foldersync.enums.SyncStatus.InProgress] (by a crash) as failed. */
    fun resetFailedSyncLogs()
}
