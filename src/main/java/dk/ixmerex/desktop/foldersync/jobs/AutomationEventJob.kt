/*
 * Quartz job that turns a scheduled automation event into an AutomationTrigger.Schedule for the
 * AutomationManager. The event id comes from the job data map under the key
 * QuartzJobScheduler.scheduleAutomationEvent writes, and the manager must be injected through the
 * setter before Quartz calls execute.
 */
package dk.ixmerex.desktop.foldersync.jobs

import dk.ixmerex.foldersync.automation.AutomationManager
import dk.ixmerex.foldersync.automation.model.AutomationTrigger
import dk.ixmerex.kotlin.core.logging.AppLogger
import dk.ixmerex.kotlin.core.logging.logTag

import org.quartz.Job
import org.quartz.JobExecutionContext

class AutomationEventJob: Job {
    /**
     * Unset until setAutomationManager runs; reading it earlier throws, which execute catches and
     * logs.
     */
    private lateinit var automationManager: AutomationManager

    fun setAutomationManager(automationManager: AutomationManager) {
        this.automationManager = automationManager
    }

    /**
     * Called by Quartz to invoke this Job
     */
    override fun execute(context: JobExecutionContext) {
        // Any failure, including a missing id or manager, is logged and swallowed, so Quartz never
        // sees the job fail.
        try {
            val dataMap = context.jobDetail.jobDataMap
            AppLogger.info(
                logTag(this),
                "AutomationEventJob Quartz task started: ${context.jobDetail.key.name}"
            )
            val automationEventId = dataMap.getInt("automationEventId")
            automationManager.handleTrigger(
                AutomationTrigger.Schedule(automationEventId)
            )
        } catch (ex: Exception) {
            AppLogger.error(logTag(this), ex, "Error handling AutomationEventJob Quartz task")
        }
    }
}
