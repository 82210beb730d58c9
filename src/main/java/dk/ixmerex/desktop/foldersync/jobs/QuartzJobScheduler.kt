/*
 * Implements ScheduledJobsManager on top of one Quartz scheduler. The scheduler starts in the
 * constructor, but init must follow before jobs run: it installs a SyncJobFactory built from the
 * sync, license and automation managers and registers the recurring log-purge and license-check
 * jobs. Folder pair syncs and automation events become one-shot jobs whose keys embed their ids,
 * so the cancel methods can rebuild the same JobKey and delete them. Parameters travel in each
 * job's data map under string keys, such as automationEventId, which AutomationEventJob reads
 * back.
 */
package dk.ixmerex.desktop.foldersync.jobs

import dk.ixmerex.foldersync.automation.AutomationManager
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.services.ScheduledJobsManager
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.kotlin.core.logging.AppLogger
import dk.ixmerex.kotlin.core.logging.logTag

import org.quartz.CronScheduleBuilder
import org.quartz.JobBuilder
import org.quartz.JobKey
import org.quartz.Scheduler
import org.quartz.TriggerBuilder
import org.quartz.impl.StdSchedulerFactory

class QuartzJobScheduler(
    private val licenseManager: LicenseManager
) : ScheduledJobsManager {
    /**
     * Created with Quartz's default configuration; every method below shares this single instance.
     */
    private val scheduler: Scheduler = StdSchedulerFactory().scheduler

    /**
     * Starting here means the scheduler is running before init installs the job factory.
     */
    init {
        scheduler.start()
        AppLogger.info(logTag(this), "Setup complete")
    }

    /**
     * Call once: scheduleBuiltInJobs adds PurgeLogs with plain scheduleJob, and Quartz rejects an
     * existing job key with ObjectAlreadyExistsException.
     */
    override fun init(syncManager: SyncManager, automationManager: AutomationManager) {
        scheduler.setJobFactory(SyncJobFactory(syncManager, licenseManager, automationManager))
        scheduleBuiltInJobs()
        AppLogger.info(logTag(this), "Init complete")
    }

    override fun shutdown() {
        // Passing true makes shutdown wait for running jobs to finish before returning.
        scheduler.shutdown(true)
        AppLogger.info(logTag(this), "Shutdown complete")
    }

    override fun scheduleSyncAll(ignoreNetworkLimitations: Boolean, waitForWifi: Boolean) {
        // Fixed key, so only one SyncAll job can be stored at a time; calling again while the
        // previous one is still stored raises ObjectAlreadyExistsException.
        val jobKey = JobKey("SyncAll", "folderPairSyncJob")
        val job = JobBuilder.newJob(SyncAllJob::class.java)
            .withIdentity(jobKey)
            .usingJobData("ignore_network_limitations", ignoreNetworkLimitations)
            .usingJobData("wait_for_wifi", waitForWifi)
            .build()
        val trigger = TriggerBuilder.newTrigger()
            .withIdentity(
                "SyncAll",
                "folderPairSyncTrigger"
            )
            .startNow()
            .forJob(job)
            .build()
        scheduler.scheduleJob(job, trigger)
    }

    override fun scheduleFolderPairSync(
        folderPairId: Int,
        nextTime: org.joda.time.DateTime,
        folderPairIdOverride: Int?,
        scheduleId: Int?
    ) {
        // One job per folder pair: id 7 gives ScheduleKey:7, the key cancelFolderPairSync(7)
        // deletes, so rescheduling a pair needs a cancel first.
        val scheduleKey = "ScheduleKey:$folderPairId"
        val jobKey = JobKey(scheduleKey, "folderPairSyncJob")
        val job = JobBuilder.newJob(SyncFolderPairJob::class.java)
            .withIdentity(jobKey)
            .usingJobData("folderPairId", folderPairIdOverride ?: folderPairId)
            .usingJobData("scheduleId", scheduleId ?: -1)
            .build()
        val trigger = TriggerBuilder.newTrigger()
            .withIdentity(
                scheduleKey,
                "folderPairSyncTrigger"
            )
            .startAt(nextTime.toDate())
            .forJob(job)
            .build()
        scheduler.scheduleJob(job, trigger)
    }

    override fun scheduleAutomationEvent(automationEventId: Int, nextTime: org.joda.time.DateTime) {
        // Keyed by event id in its own group, matching cancelAutomationEvent; the id is also
        // stored for AutomationEventJob to read.
        val scheduleKey = "AutomationEvent:$automationEventId"
        val jobKey = JobKey(scheduleKey, "automationEventJob")
        val job = JobBuilder.newJob(AutomationEventJob::class.java)
            .withIdentity(jobKey)
            .usingJobData("automationEventId", automationEventId)
            .build()
        val trigger = TriggerBuilder.newTrigger()
            .withIdentity(
                scheduleKey,
                "automationEventTrigger"
            )
            .startAt(nextTime.toDate())
            .forJob(job)
            .build()
        scheduler.scheduleJob(job, trigger)
    }

    override fun cancelFolderPairSync(folderPairId: Int) {
        // deleteJob removes the job along with its triggers and returns false when none exists;
        // the result is ignored, so cancelling an unscheduled pair does nothing.
        scheduler.deleteJob(JobKey("ScheduleKey:$folderPairId", "folderPairSyncJob"))
    }

    override fun cancelAutomationEvent(automationEventId: Int) {
        scheduler.deleteJob(JobKey("AutomationEvent:$automationEventId", "automationEventJob"))
    }

    private fun scheduleBuiltInJobs() {
        val purgeLogsJobKey = JobKey("PurgeLogs", "purgeLogsJob")
        val purgeLogsJob = JobBuilder.newJob(PurgeLogsJob::class.java)
            .withIdentity(purgeLogsJobKey)
            .build()
        // Cron fields start with seconds, minutes, hours: second 0, minute 0, every sixth hour
        // from midnight, giving 00:00, 06:00, 12:00 and 18:00.
        val purgeLogsTrigger = TriggerBuilder.newTrigger()
            .withIdentity(
                "PurgeLogs",
                "purgeLogsJobTrigger"
            )
            .withSchedule(CronScheduleBuilder.cronSchedule("0 0 0/6 * * ?"))
            .forJob(purgeLogsJob)
            .build()
        scheduler.scheduleJob(purgeLogsJob, purgeLogsTrigger)

        val checkLicenseJobKey = JobKey("CheckLicense", "checkLicenseJob")
        val checkLicenseJob = JobBuilder.newJob(CheckLicenseJob::class.java)
            .withIdentity(checkLicenseJobKey)
            .build()
        // Same pattern with a twelve-hour step, firing at 00:00 and 12:00.
        val checkLicenseTrigger = TriggerBuilder.newTrigger()
            .withIdentity(
                "CheckLicense",
                "checkLicenseJobTrigger"
            )
            .withSchedule(CronScheduleBuilder.cronSchedule("0 0 0/12 * * ?"))
            .forJob(checkLicenseJob)
            .build()
        // A second trigger on the same job runs one check right away instead of waiting for the
        // next cron slot.
        val checkLicenseTrigger2 = TriggerBuilder.newTrigger()
            .withIdentity(
                "CheckLicenseNow",
                "checkLicenseJobTrigger"
            )
            .startNow()
            .forJob(checkLicenseJob)
            .build()
        // With replace set to true, an existing CheckLicense job and triggers with these keys are
        // overwritten rather than raising a duplicate-key error.
        scheduler.scheduleJob(checkLicenseJob, setOf(checkLicenseTrigger, checkLicenseTrigger2), true)
    }
}
