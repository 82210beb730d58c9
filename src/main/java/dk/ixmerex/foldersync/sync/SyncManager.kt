package dk.ixmerex.foldersync.sync

import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.SyncAllowCheck
import dk.ixmerex.foldersync.domain.models.SyncLogInfo
import dk.ixmerex.foldersync.sync.observer.SyncProgress

/** The sync engine: syncs folder pairs (v1 and v2) one at a time from a queue; its live state is in the observer. */
interface SyncManager {
    fun onUiActive()

    /** Queues every enabled pair; [wakeupOnWifi] marks pairs that may not sync now as pending. */
    fun syncAll(ignoreNetworkLimitations: Boolean, wakeupOnWifi: Boolean)

    /** A scheduled run: v2 ids as they are, v1 ids as -(id + 1); [scheduleId] or -1. */
    fun syncFolderPair(folderPairId: Int, scheduleId: Int)

    fun purgeLogs()

    fun isQueued(info: FolderPairInfo): Boolean

    fun isRunning(info: FolderPairInfo): Boolean

    fun isPaused(info: FolderPairInfo): Boolean

    /** An [automatic] (not user-started) sync also obeys "sync disabled". */
    fun checkSyncAllowed(schedule: ScheduleV2, automatic: Boolean): SyncAllowCheck

    fun startSync(folderPair: FolderPairV2, listener: SyncProgressListener? = null, schedule: ScheduleV2)

    fun startSyncWithSchedules(folderPair: FolderPairV2, schedules: List<ScheduleV2>)

    fun syncNow(info: FolderPairInfo, listener: SyncProgressListener? = null)

    fun cancelSync(info: FolderPairInfo)

    fun pauseSync(info: FolderPairInfo)

    fun resumeSync(info: FolderPairInfo)
}

/** Follows one queued sync: its progress and its end. */
interface SyncProgressListener {
    fun onProgress(progress: SyncProgress)

    fun onFinished(folderPair: FolderPairInfo, syncLog: SyncLogInfo)
}
