package dk.ixmerex.android.foldersync.lib.database.repo.v2

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncLogsBase
import dk.ixmerex.foldersync.database.model.v2.SyncLogV2
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo
import dk.ixmerex.foldersync.enums.SyncStatus

/** The v2 sync logs in SQLite. */
class OrmLiteSyncLogsRepoV2(daoService: DaoService) :
    OrmLiteSyncLogsBase<SyncLogV2>(daoService, SyncLogV2::class.java, { it.status = SyncStatus.Failed }),
    SyncLogsRepo
