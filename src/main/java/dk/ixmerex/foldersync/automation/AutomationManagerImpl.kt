/*
 * Automation events are scheduled and run here. Both init and each finished run call schedule,
 * which cancels the event's Quartz job and, for an enabled event, registers a new one at the next
 * time its cron expression allows. When that job fires, handleTrigger passes the event id to
 * runEvent. runEvent reloads the event and writes a Running log. It then checks the conditions,
 * runs the actions, writes the final log with an end time, stores lastRun and schedules the next
 * firing.
 */
package dk.ixmerex.foldersync.automation

import dk.ixmerex.foldersync.automation.model.AutomationTrigger
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.DatabaseBackupService
import dk.ixmerex.foldersync.database.model.automation.AutomationAction
import dk.ixmerex.foldersync.database.model.automation.AutomationActionType
import dk.ixmerex.foldersync.database.model.automation.AutomationCondition
import dk.ixmerex.foldersync.database.model.automation.AutomationConditionType
import dk.ixmerex.foldersync.database.model.automation.AutomationEvent
import dk.ixmerex.foldersync.database.model.automation.AutomationEventLog
import dk.ixmerex.foldersync.database.model.automation.AutomationLogStatus
import dk.ixmerex.foldersync.database.repo.WebhooksRepo
import dk.ixmerex.foldersync.database.repo.automation.AutomationLogRepository
import dk.ixmerex.foldersync.database.repo.automation.AutomationEventsRepo
import dk.ixmerex.foldersync.database.repo.automation.AutomationActionsRepo
import dk.ixmerex.foldersync.database.repo.automation.AutomationConditionsRepo
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo
import dk.ixmerex.foldersync.eventbus.EventBus
import dk.ixmerex.foldersync.services.AutomationEventDetails
import dk.ixmerex.foldersync.services.AutomationService
import dk.ixmerex.foldersync.services.DefaultBatteryStateManager
import dk.ixmerex.foldersync.services.DefaultNetworkManager
import dk.ixmerex.foldersync.services.ScheduledJobsManager
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import org.joda.time.DateTime
import org.quartz.CronExpression
import java.io.File
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Date

/**
 * [AutomationManager] on the Quartz scheduler: each enabled event is scheduled at the next time of its cron
 * expression; when it fires and its conditions hold, its actions run and an [AutomationEventLog] records the outcome.
 */
class AutomationManagerImpl(
    private val automationService: AutomationService,
    private val eventsRepo: AutomationEventsRepo,
    private val automationLogRepo: AutomationLogRepository,
    conditionsRepo: AutomationConditionsRepo,
    actionsRepo: AutomationActionsRepo,
    webhooksRepo: WebhooksRepo,
    private val scheduledJobsManager: ScheduledJobsManager,
    private val folderPairRepo: FolderPairRepository,
    syncLogsRepo: SyncLogsRepo,
    eventBus: EventBus,
    private val databaseBackupService: DatabaseBackupService,
    preferenceManager: PreferenceManager,
) : AutomationManager {

    /**
     * Network and battery are queried each time a condition is checked; no result is kept.
     */
    private val network = DefaultNetworkManager()
    private val battery = DefaultBatteryStateManager()

    override fun init() {
        // For each event, schedule cancels first and skips disabled ones, so this call can safely
        // repeat.
        automationService.getEvents().forEach { schedule(it.event) }
    }

    override fun handleTrigger(trigger: AutomationTrigger) {
        // A Schedule trigger carries the same event id that schedule registered the job under.
        when (trigger) {
            is AutomationTrigger.Schedule -> runEvent(trigger.automationEventId)
        }
    }

    private fun runEvent(eventId: Int) {
        val details = automationService.getEvent(eventId)
        // The event is fetched again when it fires, so edits made since scheduling take effect. A
        // missing or disabled event returns here and is not rescheduled either.
        if (details == null || !details.event.enabled) {
            AppLogger.i(logTag(this), "Automation event $eventId missing or disabled, not run")
            return
        }
        // This one value becomes both the log's start time and the event's lastRun.
        val started = Date()
        // The final write below is a copy of what this call returns, so it builds on the stored
        // Running log.
        val log = automationLogRepo.upsertLog(
            AutomationEventLog(eventId = eventId, status = AutomationLogStatus.Running, startTime = started),
        )
        // Only exceptions thrown outside the per-action catch land here, such as a condition value
        // that fails to parse.
        val done = try {
            runActions(details, log)
        } catch (e: Exception) {
            AppLogger.e(logTag(this), e, "Automation event $eventId failed")
            log.copy(status = AutomationLogStatus.Failed, message = e.message ?: e.toString())
        }
        // The end time is added for every outcome: completed, conditions not met, or failed.
        automationLogRepo.upsertLog(done.copy(endTime = Date()))
        eventsRepo.upsertEvent(details.event.copy(lastRun = started))
        schedule(details.event)
    }

    /** Checks the conditions, then tries every action; returns [log] with the outcome. */
    private fun runActions(details: AutomationEventDetails, log: AutomationEventLog): AutomationEventLog {
        // The first condition that fails stops the run before any action. For example, DayOfWeek
        // "6,7" on a Wednesday (value 3) gives ConditionsNotMet.
        details.conditions.firstOrNull { !it.holds(LocalDateTime.now()) }?.let {
            return log.copy(status = AutomationLogStatus.ConditionsNotMet, message = "Condition not met: ${it.type}")
        }
        // Each action runs even after an earlier one fails, and each failure becomes a line "TYPE:
        // message".
        val errors = details.actions.mapNotNull { action ->
            runCatching { run(action) }.exceptionOrNull()?.let {
                AppLogger.e(logTag(this), it, "Automation action ${action.type} of event ${log.eventId} failed")
                "${action.type}: ${it.message ?: it}"
            }
        }
        // With no actions and every condition met, the result is Completed with "0 action(s) run".
        return if (errors.isEmpty()) {
            log.copy(status = AutomationLogStatus.Completed, message = "${details.actions.size} action(s) run")
        } else {
            log.copy(status = AutomationLogStatus.Failed, message = errors.joinToString("\n"))
        }
    }

    private fun run(action: AutomationAction) {
        when (action.type) {
            AutomationActionType.SyncFolderPair -> {
                // A null targetId and an unknown id both reach error(), which throws and is
                // recorded as this action's failure.
                val pair = action.targetId?.let { folderPairRepo.getFolderPair(it) }
                    ?: error("Folder pair ${action.targetId} not found")
                // Under the pair's own job key: this run replaces a pending scheduled one.
                scheduledJobsManager.cancelFolderPairSync(pair.id)
                // The job is set for the current time, so the sync starts as soon as the scheduler
                // runs it.
                scheduledJobsManager.scheduleFolderPairSync(pair.id, DateTime.now(), pair.id, null)
            }

            AutomationActionType.SyncAllFolderPairs -> scheduledJobsManager.scheduleSyncAll(true, false)

            AutomationActionType.BackupDatabase -> {
                val folder = requireNotNull(action.targetPath) { "No backup folder set" }
                // A null password is passed as an empty string.
                databaseBackupService.backupDatabase(File(folder), action.password.orEmpty())
            }
        }
    }

    /** (Re)schedules [event]; a disabled one is only unscheduled (the running job still holds its key). */
    private fun schedule(event: AutomationEvent) {
        // Cancelling first makes a repeat call replace the event's job instead of adding a second
        // one.
        scheduledJobsManager.cancelAutomationEvent(event.id)
        if (!event.enabled) return
        try {
            // Quartz cron has a seconds field, so "0 0 2 * * ?" fires daily at 02:00. A null next
            // time means no future match, and nothing is scheduled. An invalid expression throws
            // in the constructor and is logged below, leaving the event unscheduled.
            val next = CronExpression(event.cronExpression).getNextValidTimeAfter(Date()) ?: return
            scheduledJobsManager.scheduleAutomationEvent(event.id, DateTime(next))
        } catch (e: Exception) {
            AppLogger.e(logTag(this), e, "Automation event ${event.id} not scheduled")
        }
    }

    private fun AutomationCondition.holds(now: LocalDateTime): Boolean = when (type) {
        AutomationConditionType.NetworkConnected -> network.isConnected()
        // Charging counts as met whenever isOnBattery is false.
        AutomationConditionType.Charging -> !battery.isOnBattery()
        // A missing or non-numeric value is compared as 0. With value "40", a level of 35 fails.
        AutomationConditionType.BatteryLevelAbove -> batteryLevel() >= (value?.toIntOrNull() ?: 0)
        AutomationConditionType.TimeOfDayBetween -> {
            // The value has the form "HH:mm-HH:mm". A value without a dash yields one element, and
            // the destructuring then throws.
            val (from, to) = value.orEmpty().split("-").map { LocalTime.parse(it.trim()) }
            val time = now.toLocalTime()
            // When from is after to, the range wraps midnight. With 22:00-06:00, both 23:30 and
            // 05:00 hold but 12:00 does not; both ends are inclusive.
            if (from <= to) time in from..to else time >= from || time <= to
        }
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday. Entries that are not integers
        // are skipped, so an empty value never holds.
        AutomationConditionType.DayOfWeek ->
            now.dayOfWeek.value in value.orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }
    }

    /** Charge (%) of the first battery Linux reports; 100 where none is seen. */
    private fun batteryLevel(): Int = File("/sys/class/power_supply").listFiles().orEmpty()
        .firstNotNullOfOrNull { runCatching { File(it, "capacity").readText().trim().toInt() }.getOrNull() } ?: 100
}
