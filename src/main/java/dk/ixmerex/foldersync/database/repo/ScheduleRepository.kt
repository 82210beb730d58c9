package dk.ixmerex.foldersync.database.repo

import dk.ixmerex.foldersync.database.model.SyncRule

/**
 * The v1 folder pairs' sync rules (filters); bound to `OrmLiteSyncRulesRepo`, whose name says what it stores
 * (DESIGN.md §3). The v1 schedules themselves are kept by [FolderPairRepository].
 */
interface ScheduleRepository {
    fun getSyncRules(folderPairId: Int): List<SyncRule>

    fun upsertSyncRule(syncRule: SyncRule): SyncRule

    fun deleteSyncRule(syncRule: SyncRule)

    fun deleteSyncRules(folderPairId: Int)
}

/** Looked up by the v1 folder pair details next to [ScheduleRepository]: the same sync-rule store. */
typealias SyncRuleRepository = ScheduleRepository
