package dk.ixmerex.foldersync.database.repo

import dk.ixmerex.foldersync.database.model.SyncedFile

/** The v1 synced-file state (`OrmLiteSyncedFilesRepo` implements it). */
interface SyncedFilesRepo {
    fun getSyncedFiles(folderPairId: Int): List<SyncedFile>

    fun getSyncedFile(folderPairId: Int, path: String): SyncedFile?

    /** Inserts (id 0) or updates [syncedFile]; returns it with its id set. */
    fun upsertSyncedFile(syncedFile: SyncedFile): SyncedFile

    fun deleteSyncedFile(syncedFile: SyncedFile)

    fun deleteSyncedFiles(folderPairId: Int)
}
