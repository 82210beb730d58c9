package dk.ixmerex.android.foldersync.lib.database.repo

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.foldersync.database.model.SyncedFile
import dk.ixmerex.foldersync.database.repo.SyncedFilesRepo

/** The v1 synced-file state in SQLite. */
class OrmLiteSyncedFilesRepo(daoService: DaoService) :
    OrmLiteSyncedFilesBase<SyncedFile>(daoService, SyncedFile::class.java),
    SyncedFilesRepo
