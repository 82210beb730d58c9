package dk.ixmerex.foldersync.sync

import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.SyncLogInfo
import dk.ixmerex.foldersync.sync.observer.SyncProgress

/** Follows one queued sync: its progress and its end. */
interface SyncProgressListener {
    fun onProgress(progress: SyncProgress)

    fun onFinished(folderPair: FolderPairInfo, syncLog: SyncLogInfo)
}
