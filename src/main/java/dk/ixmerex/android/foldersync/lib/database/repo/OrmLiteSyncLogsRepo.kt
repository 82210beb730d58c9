package dk.ixmerex.android.foldersync.lib.database.repo

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.foldersync.database.model.SyncLog
import dk.ixmerex.foldersync.database.repo.SyncLogsRepo
import dk.ixmerex.foldersync.enums.SyncStatus

/** The v1 sync logs in SQLite. */
class OrmLiteSyncLogsRepo(daoService: DaoService) :
    OrmLiteSyncLogsBase<SyncLog>(daoService, SyncLog::class.java, { it.status = SyncStatus.Failed }),
    SyncLogsRepo
