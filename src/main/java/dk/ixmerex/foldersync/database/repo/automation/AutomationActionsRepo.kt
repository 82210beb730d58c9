package dk.ixmerex.foldersync.database.repo.automation

import dk.ixmerex.foldersync.database.model.automation.AutomationAction

/** The automation events' actions, in `sortIndex` order (`OrmLiteAutomationActionsRepo` implements it). */
interface AutomationActionsRepo {
    fun getActions(eventId: Int): List<AutomationAction>

    /** Inserts (id 0) or updates [action]; returns it with its id set. */
    fun upsertAction(action: AutomationAction): AutomationAction

    fun deleteAction(action: AutomationAction)

    fun deleteActions(eventId: Int)
}
