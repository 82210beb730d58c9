package dk.ixmerex.foldersync.sync.observer

import dk.ixmerex.foldersync.domain.models.FolderPairIdentifier
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairIdentifier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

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

/**
 * The live state of the sync engine that the status, queue and upcoming screens and the title bar read. Only the
 * engine writes it.
 */
class FileSyncObserverService {
    private val _running = MutableStateFlow<List<SyncProgress>>(emptyList())
    private val _queued = MutableStateFlow<List<FolderPairInfo>>(emptyList())
    private val _transfer = MutableStateFlow<TransferInfo?>(null)
    private val _upcoming = MutableStateFlow<List<UpcomingSync>>(emptyList())

    val running: StateFlow<List<SyncProgress>> = _running.asStateFlow()
    val queued: StateFlow<List<FolderPairInfo>> = _queued.asStateFlow()
    val transfer: StateFlow<TransferInfo?> = _transfer.asStateFlow()

    /** Next scheduled runs, soonest first. */
    val upcoming: StateFlow<List<UpcomingSync>> = _upcoming.asStateFlow()

    fun setRunning(running: List<SyncProgress>) {
        _running.value = running
    }

    fun setQueued(queued: List<FolderPairInfo>) {
        _queued.value = queued
    }

    fun setTransfer(transfer: TransferInfo?) {
        _transfer.value = transfer
    }

    /** Sets [folderPair]'s next run ([time] null: none). */
    fun setUpcoming(folderPair: FolderPairInfo, time: Long?) {
        removeUpcoming(folderPair.toFolderPairIdentifier())
        if (time != null) _upcoming.value = (_upcoming.value + UpcomingSync(folderPair, time)).sortedBy { it.time }
    }

    fun removeUpcoming(identifier: FolderPairIdentifier) {
        _upcoming.value = _upcoming.value.filterNot { it.folderPair.toFolderPairIdentifier() == identifier }
    }
}
