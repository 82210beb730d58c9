package dk.ixmerex.foldersync.database.repo

import dk.ixmerex.foldersync.database.model.SyncRule

/**
 * The v1 folder pairs' sync rules (filters); bound to `OrmLiteSyncRulesRepo`. The v1 schedules themselves are
 * kept by [FolderPairRepository].
 */
interface SyncRuleRepository {
    fun getSyncRules(folderPairId: Int): List<SyncRule>

    fun upsertSyncRule(syncRule: SyncRule): SyncRule

    fun deleteSyncRule(syncRule: SyncRule)

    fun deleteSyncRules(folderPairId: Int)
}
