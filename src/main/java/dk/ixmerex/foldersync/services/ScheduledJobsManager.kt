package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.automation.AutomationManager
import dk.ixmerex.foldersync.sync.SyncManager
import org.joda.time.DateTime

/** Timed background jobs: sync all, a folder pair's next scheduled sync, automation events (Quartz on desktop). */
interface ScheduledJobsManager {
    /** Hands the managers to the jobs and schedules the built-in jobs (purge logs, licence check). */
    fun init(syncManager: SyncManager, automationManager: AutomationManager)

    fun shutdown()

    /** Runs [SyncManager.syncAll] now, as a job. */
    fun scheduleSyncAll(ignoreNetworkLimitations: Boolean, waitForWifi: Boolean)

    /**
     * Runs [SyncManager.syncFolderPair] at [nextTime] with [folderPairIdOverride] ([folderPairId] when null) and
     * [scheduleId] (-1 when null); the job is keyed by [folderPairId], one per pair.
     */
    fun scheduleFolderPairSync(folderPairId: Int, nextTime: DateTime, folderPairIdOverride: Int?, scheduleId: Int?)

    fun scheduleAutomationEvent(automationEventId: Int, nextTime: DateTime)

    fun cancelFolderPairSync(folderPairId: Int)

    fun cancelAutomationEvent(automationEventId: Int)
}
