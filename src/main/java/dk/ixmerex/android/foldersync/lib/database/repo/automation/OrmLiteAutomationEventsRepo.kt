/*
 * Stores automation events through the shared ORMLite base and owns the delete order. The child
 * rows in three tables, keyed by eventId, are cleared first, then the event row, all inside
 * inTransaction.
 */
package dk.ixmerex.android.foldersync.lib.database.repo.automation

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteRepo
import dk.ixmerex.android.foldersync.lib.database.repo.deleteWhere
import dk.ixmerex.foldersync.database.model.automation.AutomationAction
import dk.ixmerex.foldersync.database.model.automation.AutomationCondition
import dk.ixmerex.foldersync.database.model.automation.AutomationEvent
import dk.ixmerex.foldersync.database.model.automation.AutomationEventLog
import dk.ixmerex.foldersync.database.repo.automation.AutomationEventsRepo

/** The automation events in SQLite. Deleting an event also deletes its conditions, actions and logs. */
class OrmLiteAutomationEventsRepo(daoService: DaoService) :
    OrmLiteRepo<AutomationEvent, Int>(daoService, AutomationEvent::class.java),
    AutomationEventsRepo {
    /**
     * Sorted by the name column.
     */
    override fun getEvents(): List<AutomationEvent> = all("name")

    /**
     * Lookup by primary id through find.
     */
    override fun getEvent(id: Int): AutomationEvent? = find(id)

    override fun upsertEvent(event: AutomationEvent): AutomationEvent = save(event)

    override fun deleteEvent(event: AutomationEvent) = inTransaction {
        // Children go first, keyed by eventId, so that no child row is left pointing at a missing
        // event once the loop completes. Each class goes through the daoService helper, because
        // this repo's own dao serves only AutomationEvent.
        listOf(AutomationCondition::class.java, AutomationAction::class.java, AutomationEventLog::class.java)
            .forEach { daoService.deleteWhere(it, "eventId", event.id) }
        // The event row itself is removed last.
        remove(event)
    }
}
