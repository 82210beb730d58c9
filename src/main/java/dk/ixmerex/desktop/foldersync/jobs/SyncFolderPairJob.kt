/*
 * Syncs one folder pair when its Quartz trigger fires, reading the folder pair id and schedule id
 * from the job's data map and passing both to SyncManager.syncFolderPair. SyncJobFactory must set
 * the SyncManager before execute runs.
 */
package dk.ixmerex.desktop.foldersync.jobs

import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import org.quartz.Job
import org.quartz.JobExecutionContext
import org.quartz.JobExecutionException

/**
 * Quartz Job that syncs a single folder pair
 */
class SyncFolderPairJob : Job {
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
                "SyncFolderPair Quartz task started: ${context.jobDetail.key.name}"
            )
            val folderPairId = dataMap.getInt("folderPairId")
            val scheduleId = dataMap.getInt("scheduleId")

            syncManager.syncFolderPair(folderPairId, scheduleId)
        } catch (e: Exception) {
            // Errors, including a SyncManager that was never set, are only logged and never
            // rethrown to Quartz.
            AppLogger.e(logTag(this), e,"Error handling SyncFolderPair Quartz task")
        }
    }
}
