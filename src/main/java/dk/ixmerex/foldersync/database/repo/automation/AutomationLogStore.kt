package dk.ixmerex.foldersync.database.repo.automation

import dk.ixmerex.foldersync.database.model.automation.AutomationEvent

/** The automation events (name kept as the module binds it; `OrmLiteAutomationEventsRepo` implements it). */
interface AutomationLogStore {
    fun getEvents(): List<AutomationEvent>

    fun getEvent(id: Int): AutomationEvent?

    /** Inserts (id 0) or updates [event]; returns it with its id set. */
    fun upsertEvent(event: AutomationEvent): AutomationEvent

    fun deleteEvent(event: AutomationEvent)
}
