/*
 * Syncs all folder pairs when its Quartz trigger fires, passing two network flags read from the
 * job's data map to SyncManager.syncAll. The SyncManager must be set through setSyncManager before
 * execute runs, and SyncJobFactory does this for each new instance.
 */
package dk.ixmerex.desktop.foldersync.jobs

import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import org.quartz.Job
import org.quartz.JobExecutionContext
import org.quartz.JobExecutionException

/**
 * Quartz Job that syncs all folder pairs
 */
class SyncAllJob : Job {

    private lateinit var syncManager: SyncManager

    fun setSyncManager(syncManager: SyncManager) {
        this.syncManager = syncManager
    }

    @Throws(JobExecutionException::class)
    override fun execute(context: JobExecutionContext) {
        try {
            val dataMap = context.jobDetail.jobDataMap
            AppLogger.i(
                logTag(this),
                "SyncAllJob Quartz task started: ${context.jobDetail.key.name}"
            )

            val ignoreNetworkLimitations = dataMap.getBoolean("ignore_network_limitations")
            val wakeupOnWifi = dataMap.getBoolean("wait_for_wifi")
            syncManager.syncAll(ignoreNetworkLimitations, wakeupOnWifi)
        } catch (e: Exception) {
            // Any failure, including a SyncManager that was never set, is logged and swallowed, so
            // no JobExecutionException reaches Quartz.
            AppLogger.e(logTag(this), e,"Error handling SyncAllJob Quartz task")
        }
    }
}
