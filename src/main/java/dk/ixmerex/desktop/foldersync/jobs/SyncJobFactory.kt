/*
 * Lets jobs created by Quartz receive the app's managers. Each time a trigger fires, the default
 * factory builds the job instance, and this subclass then passes the matching manager to that
 * job's setter. Jobs of any other type are returned with nothing set.
 */
package dk.ixmerex.desktop.foldersync.jobs

import dk.ixmerex.foldersync.automation.AutomationManager
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.sync.SyncManager
import org.quartz.Job
import org.quartz.Scheduler
import org.quartz.SchedulerException
import org.quartz.simpl.SimpleJobFactory
import org.quartz.spi.TriggerFiredBundle

/**
 * Job factory for use with Quartz, injects dependencies into Quartz job instances
 */
class SyncJobFactory(
    private val syncManager: SyncManager,
    private val licenseManager: LicenseManager,
    private val automationManager: AutomationManager
) : SimpleJobFactory() {

    @Throws(SchedulerException::class)
    override fun newJob(bundle: TriggerFiredBundle, scheduler: Scheduler): Job {
        // The instance from the superclass is returned unchanged, and the also block only calls
        // setters, so a new job type that needs a manager must get a branch here.
        return super.newJob(bundle, scheduler).also { job ->
            when (job) {
                is SyncAllJob ->
                    job.setSyncManager(syncManager)
                is SyncFolderPairJob ->
                    job.setSyncManager(syncManager)
                is PurgeLogsJob ->
                    job.setSyncManager(syncManager)
                is CheckLicenseJob ->
                    job.setLicenseManager(licenseManager)
                is AutomationEventJob ->
                    job.setAutomationManager(automationManager)
            }
        }
    }
}
