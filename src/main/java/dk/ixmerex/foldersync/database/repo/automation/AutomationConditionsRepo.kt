package dk.ixmerex.foldersync.database.repo.automation

import dk.ixmerex.foldersync.database.model.automation.AutomationCondition

/** The automation events' conditions (`OrmLiteAutomationConditionsRepo` implements it). */
interface AutomationConditionsRepo {
    fun getConditions(eventId: Int): List<AutomationCondition>

    /** Inserts (id 0) or updates [condition]; returns it with its id set. */
    fun upsertCondition(condition: AutomationCondition): AutomationCondition

    fun deleteCondition(condition: AutomationCondition)

    fun deleteConditions(eventId: Int)
}
