package dk.ixmerex.foldersync.database.repo.automation

import dk.ixmerex.foldersync.database.model.automation.AutomationEvent

/** The automation events (`OrmLiteAutomationEventsRepo` implements it). */
interface AutomationEventsRepo {
    fun getEvents(): List<AutomationEvent>

    fun getEvent(id: Int): AutomationEvent?

    /** Inserts (id 0) or updates [event]; returns it with its id set. */
    fun upsertEvent(event: AutomationEvent): AutomationEvent

    fun deleteEvent(event: AutomationEvent)
}
