/*
 * Builds an AutomationEventDetails for each event by reading it, then its conditions and actions
 * from separate repositories keyed by the event's id. Actions are sorted by sortIndex so callers
 * get them in run order. Each call queries the repositories again; nothing is kept between calls.
 */
package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.database.model.automation.AutomationAction
import dk.ixmerex.foldersync.database.model.automation.AutomationCondition
import dk.ixmerex.foldersync.database.model.automation.AutomationEvent
import dk.ixmerex.foldersync.database.repo.automation.AutomationLogRepository
import dk.ixmerex.foldersync.database.repo.automation.AutomationEventsRepo
import dk.ixmerex.foldersync.database.repo.automation.AutomationActionsRepo
import dk.ixmerex.foldersync.database.repo.automation.AutomationConditionsRepo

/** An automation event with its conditions and its actions (in run order). */
data class AutomationEventDetails(
    val event: AutomationEvent,
    val conditions: List<AutomationCondition>,
    val actions: List<AutomationAction>,
)

/** Reads the automation events whole, for the automation manager and screens. */
class AutomationService(
    private val events: AutomationEventsRepo,
    private val conditions: AutomationConditionsRepo,
    private val actions: AutomationActionsRepo,
    logs: AutomationLogRepository,
) {
    /**
     * Each event costs two more repository reads (conditions, then actions), so N events mean 2N
     * extra queries.
     */
    fun getEvents(): List<AutomationEventDetails> = events.getEvents().map { it.withDetails() }

    /**
     * Null when no event has this id; conditions and actions are then not read.
     */
    fun getEvent(id: Int): AutomationEventDetails? = events.getEvent(id)?.withDetails()

    /**
     * sortedBy is stable: actions with equal sortIndex keep the order getActions returned them in.
     */
    private fun AutomationEvent.withDetails() =
        AutomationEventDetails(this, conditions.getConditions(id), actions.getActions(id).sortedBy { it.sortIndex })
}
