package dk.ixmerex.foldersync.sync.observer

import dk.ixmerex.foldersync.domain.models.FolderPairIdentifier
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairIdentifier
import kotlinx.coroutines.flow.MutableStateFlow

/** How far a running sync of [folderPair] has come; [actionsTotal] steps planned, [currentFile] in work. */
data class SyncProgress(
    val folderPair: FolderPairInfo,
    val paused: Boolean = false,
    val filesChecked: Int = 0,
    val filesTransferred: Int = 0,
    val filesDeleted: Int = 0,
    val actionsDone: Int = 0,
    val actionsTotal: Int = 0,
    val currentFile: String? = null,
)

/** The file being copied: [transferred] of [total] bytes. */
data class TransferInfo(
    val folderPair: FolderPairInfo,
    val fileName: String,
    val transferred: Long,
    val total: Long,
)

/** The next scheduled run of [folderPair], at [time] (epoch milliseconds). */
data class UpcomingSync(
    val folderPair: FolderPairInfo,
    val time: Long,
)

/** The sync engine's live state for the status, queue and upcoming screens; only the engine writes it. */
class FileSyncObserverService {
    val running = MutableStateFlow<List<SyncProgress>>(emptyList())
    val queued = MutableStateFlow<List<FolderPairInfo>>(emptyList())
    val transfer = MutableStateFlow<TransferInfo?>(null)
    /** Soonest first. */
    val upcoming = MutableStateFlow<List<UpcomingSync>>(emptyList())

    /** Sets [folderPair]'s next run ([time] null: none). */
    fun setUpcoming(folderPair: FolderPairInfo, time: Long?) {
        removeUpcoming(folderPair.toFolderPairIdentifier())
        if (time != null) upcoming.value = (upcoming.value + UpcomingSync(folderPair, time)).sortedBy { it.time }
    }

    fun removeUpcoming(identifier: FolderPairIdentifier) {
        upcoming.value = upcoming.value.filterNot { it.folderPair.toFolderPairIdentifier() == identifier }
    }
}
