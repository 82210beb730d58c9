package dk.ixmerex.foldersync.sync

import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.SyncAllowCheck

/** The sync engine: syncs folder pairs (v1 and v2) one at a time from a queue; its live state is in the observer. */
interface SyncManager {
    /** Schedules each enabled pair's next run and queues pairs left pending. */
    fun onUiActive()

    /** Queues every enabled pair; [wakeupOnWifi] marks pairs that may not sync now as pending. */
    fun syncAll(ignoreNetworkLimitations: Boolean, wakeupOnWifi: Boolean)

    /** A scheduled run: v2 ids as they are, v1 ids as -(id + 1); [scheduleId] or -1. */
    fun syncFolderPair(folderPairId: Int, scheduleId: Int)

    /** Deletes all but the newest logs of each pair. */
    fun purgeLogs()

    fun isQueued(info: FolderPairInfo): Boolean

    fun isRunning(info: FolderPairInfo): Boolean

    fun isPaused(info: FolderPairInfo): Boolean

    /** An [automatic] (not user-started) sync also obeys "sync disabled". */
    fun checkSyncAllowed(schedule: ScheduleV2, automatic: Boolean): SyncAllowCheck

    fun startSync(folderPair: FolderPairV2, listener: SyncProgressListener? = null, schedule: ScheduleV2)

    /** Queues [folderPair] if one of [schedules] allows a sync now. */
    fun startSyncWithSchedules(folderPair: FolderPairV2, schedules: List<ScheduleV2>)

    /** Queues a user-started sync. */
    fun syncNow(info: FolderPairInfo, listener: SyncProgressListener? = null)

    /** Removes [info] from the queue, or stops its running sync. */
    fun cancelSync(info: FolderPairInfo)

    /** Holds [info]'s sync before its next file until [resumeSync]. */
    fun pauseSync(info: FolderPairInfo)

    fun resumeSync(info: FolderPairInfo)
}
