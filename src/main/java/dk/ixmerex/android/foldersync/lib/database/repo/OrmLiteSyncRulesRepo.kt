/*
 * Adapts the sync-rule store onto the shared ORMLite base: reads filter on the folderPairId
 * column, while writes and single deletes pass to save and remove.
 */
package dk.ixmerex.android.foldersync.lib.database.repo

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.foldersync.database.model.SyncRule
import dk.ixmerex.foldersync.database.repo.SyncRuleRepository

/** The v1 pairs' sync rules (filters) in SQLite. */
class OrmLiteSyncRulesRepo(daoService: DaoService) :
    OrmLiteRepo<SyncRule, Int>(daoService, SyncRule::class.java),
    SyncRuleRepository {
    /**
     * The column is named by a string, so it has to match the stored column name.
     */
    override fun getSyncRules(folderPairId: Int): List<SyncRule> = where("folderPairId", folderPairId)

    override fun upsertSyncRule(syncRule: SyncRule): SyncRule = save(syncRule)

    override fun deleteSyncRule(syncRule: SyncRule) = remove(syncRule)

    override fun deleteSyncRules(folderPairId: Int) {
        // Removes every rule whose folderPairId equals the argument, or nothing if the pair has no
        // rules.
        removeWhere("folderPairId", folderPairId)
    }
}
