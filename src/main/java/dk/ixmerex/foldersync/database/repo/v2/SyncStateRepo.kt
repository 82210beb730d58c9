package dk.ixmerex.foldersync.database.repo.v2

import dk.ixmerex.foldersync.database.model.v2.SyncedFileV2

/** The v2 synced-file state (`OrmLiteSyncedFilesRepoV2` implements it). */
interface SyncStateRepo {
    fun getSyncedFiles(folderPairId: Int): List<SyncedFileV2>

    fun getSyncedFile(folderPairId: Int, path: String): SyncedFileV2?

    /** Inserts (id 0) or updates [syncedFile]; returns it with its id set. */
    fun upsertSyncedFile(syncedFile: SyncedFileV2): SyncedFileV2

    fun deleteSyncedFile(syncedFile: SyncedFileV2)

    fun deleteSyncedFiles(folderPairId: Int)
}
