package dk.ixmerex.foldersync.automation.model

/** Why an automation event runs. */
sealed class AutomationTrigger {
    /** Its scheduled time came (Quartz AutomationEventJob). */
    data class Schedule(val automationEventId: Int) : AutomationTrigger()
}
