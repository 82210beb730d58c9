package dk.ixmerex.foldersync.eventbus

import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.domain.models.FolderPairIdentifier
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.SyncLogInfo

/** What one part of the program tells the others through the [EventBus]. */
sealed class AppEvent {
    /**
     * A v2 pair was saved: its schedules and instant-sync watching are set up again. [folderPair] null means
     * nothing to set up (such events are ignored).
     */
    data class ConfigureScheduling(val folderPair: FolderPairV2?) : AppEvent()

    /** A sync of [folderPair] began, writing [syncLog]. */
    data class SyncStarted(val folderPair: FolderPairInfo, val syncLog: SyncLogInfo) : AppEvent()

    /** A sync of [folderPair] ended; [syncLog] holds its result (webhooks send it). */
    data class SyncFinished(val folderPair: FolderPairInfo, val syncLog: SyncLogInfo) : AppEvent()

    /** A folder pair was deleted: its scheduled job and watching stop. */
    data class FolderPairDeleted(val folderPair: FolderPairIdentifier) : AppEvent()
}
