package dk.ixmerex.android.foldersync.lib.database.repo.v2

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncedFilesBase
import dk.ixmerex.foldersync.database.model.v2.SyncedFileV2
import dk.ixmerex.foldersync.database.repo.v2.SyncStateRepo

/** The v2 synced-file state in SQLite. */
class OrmLiteSyncedFilesRepoV2(daoService: DaoService) :
    OrmLiteSyncedFilesBase<SyncedFileV2>(daoService, SyncedFileV2::class.java),
    SyncStateRepo
