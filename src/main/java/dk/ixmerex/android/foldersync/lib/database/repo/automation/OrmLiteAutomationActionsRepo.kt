/*
 * Adapts the automation-action store onto the shared ORMLite base, where each action belongs to an
 * event through its eventId column. Reads pass the sortIndex column to where, so actions come back
 * in their stored order.
 */
package dk.ixmerex.android.foldersync.lib.database.repo.automation

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteRepo
import dk.ixmerex.foldersync.database.model.automation.AutomationAction
import dk.ixmerex.foldersync.database.repo.automation.AutomationActionsRepo

/** The automation events' actions in SQLite, in run order. */
class OrmLiteAutomationActionsRepo(daoService: DaoService) :
    OrmLiteRepo<AutomationAction, Int>(daoService, AutomationAction::class.java),
    AutomationActionsRepo {
    /**
     * sortIndex is the third argument to where, unlike the conditions query, which passes no order
     * column.
     */
    override fun getActions(eventId: Int): List<AutomationAction> = where("eventId", eventId, "sortIndex")

    override fun upsertAction(action: AutomationAction): AutomationAction = save(action)

    override fun deleteAction(action: AutomationAction) = remove(action)

    override fun deleteActions(eventId: Int) {
        // Removes every action of the event at once.
        removeWhere("eventId", eventId)
    }
}
