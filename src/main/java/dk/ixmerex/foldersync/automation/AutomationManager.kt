package dk.ixmerex.foldersync.automation

import dk.ixmerex.foldersync.automation.model.AutomationTrigger

/** Runs the user's automation events: schedules them at start and carries out their actions when they fire. */
interface AutomationManager {
    /** Schedules each enabled automation event. */
    fun init()

    /** Handles a fired [trigger]: checks the event's conditions, runs its actions, logs and reschedules. */
    fun handleTrigger(trigger: AutomationTrigger)
}
