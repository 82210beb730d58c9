/*
 * Quartz job that asks the SyncManager to purge logs, fired every six hours by QuartzJobScheduler;
 * the manager must be set through setSyncManager before execution, and any exception is logged
 * instead of propagated.
 */
package dk.ixmerex.desktop.foldersync.jobs

import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.kotlin.core.logging.AppLogger
import dk.ixmerex.kotlin.core.logging.logTag

import org.quartz.Job
import org.quartz.JobExecutionContext

class PurgeLogsJob : Job {
    private lateinit var syncManager: SyncManager

    fun setSyncManager(syncManager: SyncManager) {
        this.syncManager = syncManager
    }

    /**
     * Called by Quartz to invoke this Job
     */
    override fun execute(context: JobExecutionContext) {
        try {
            AppLogger.info(logTag(this), "PurgeLogs Quartz task started")
            syncManager.purgeLogs()
        } catch (ex: Exception) {
            AppLogger.error(logTag(this), ex, "Error handling PurgeLogs Quartz task")
        }
    }
}
