/*
 * Adapts the automation-condition store onto the shared ORMLite base. Conditions hang off an event
 * through the eventId column, and save, remove and removeWhere do the writes.
 */
package dk.ixmerex.android.foldersync.lib.database.repo.automation

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteRepo
import dk.ixmerex.foldersync.database.model.automation.AutomationCondition
import dk.ixmerex.foldersync.database.repo.automation.AutomationConditionsRepo

/** The automation events' conditions in SQLite. */
class OrmLiteAutomationConditionsRepo(daoService: DaoService) :
    OrmLiteRepo<AutomationCondition, Int>(daoService, AutomationCondition::class.java),
    AutomationConditionsRepo {
    /**
     * No order column is passed, unlike the actions query, so callers get no stated order.
     */
    override fun getConditions(eventId: Int): List<AutomationCondition> = where("eventId", eventId)

    override fun upsertCondition(condition: AutomationCondition): AutomationCondition = save(condition)

    override fun deleteCondition(condition: AutomationCondition) = remove(condition)

    override fun deleteConditions(eventId: Int) {
        // Removes every condition of the event in one call.
        removeWhere("eventId", eventId)
    }
}
