/*
 * Screens and view models for sync history and for the live state of the sync engine. The list and
 * details view models read logs once, in io, from the repositories of the two folder pair versions
 * as chosen by route arguments. They publish the result in a single assignment. The status, queue
 * and upcoming view models load nothing themselves: they expose or combine the engine observer's
 * flows, and cancelling goes to the sync manager in io. Dates are shown through shortText, which
 * gives a dash for a missing one.
 */
package dk.ixmerex.android.foldersync.ui.synclog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.ui.folderpairs.Links
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.SyncLogsRepo
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.FolderPairVersion
import dk.ixmerex.foldersync.domain.models.SyncLogInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.domain.models.toSyncLogInfo
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import dk.ixmerex.foldersync.sync.observer.SyncProgress
import dk.ixmerex.foldersync.sync.observer.TransferInfo
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository as FolderPairRepositoryV2
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo as SyncLogsRepoV2

/** A date as the screens show it, or "–" when there is none. */
fun Date?.shortText(): String = this?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(it) } ?: "–"

/** One sync log as a card: pair, result, time and counts; [onClick] opens it. */
@Composable
fun SyncLogRow(log: SyncLogInfo, onClick: () -> Unit) {
    // The whole card is the click target, across its full width.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(Spacing.medium)) {
            // The start time goes through shortText, so a log without one shows a dash.
            Text("${log.folderPairName} · ${log.status} · ${log.startTime.shortText()}")
            Text(stringResource(MR.strings.logCounts, log.filesChecked, log.filesTransferred, log.filesDeleted))
        }
    }
}

/** The newest [n] logs of each pair version, newest first. */
internal fun latestLogs(v1: SyncLogsRepo, v2: SyncLogsRepoV2, n: Int) =
    (v1.getLatestSyncLogs(n).map { it.toSyncLogInfo() } + v2.getLatestSyncLogs(n).map { it.toSyncLogInfo() }).sortedByDescending { it.startTime }

/**
 * loaded separates "not read yet" from "no logs", so the empty text does not show before the read
 * ends.
 */
data class SyncLogListUiState(val logs: List<SyncLogInfo> = emptyList(), val loaded: Boolean = false)

/** The logs of pair `folderPairId` (of `folderPairVersion`), newest first; without a pair, those of all. */
class SyncLogListViewModel(
    savedStateHandle: SavedStateHandle,
    syncLogsRepo: SyncLogsRepo,
    syncLogsRepositoryV2: SyncLogsRepoV2,
    preferenceManager: PreferenceManager,
) : ViewModel() {
    private val _state = MutableStateFlow(SyncLogListUiState())
    val state: StateFlow<SyncLogListUiState> = _state

    init {
        // A missing argument is passed on as -1; version may then be null, which the when below
        // handles as no pair.
        val version = FolderPairVersion.fromValue(savedStateHandle.get<Int>("folderPairVersion") ?: -1)
        val id = savedStateHandle.get<Int>("folderPairId") ?: -1
        viewModelScope.launch(Dispatchers.IO) {
            // A pair is used only when id is positive. A missing id (-1) or 0 makes the subject
            // null, and then the logs of all pairs are read.
            val logs = when (version.takeIf { id > 0 }) {
                FolderPairVersion.V1 -> syncLogsRepo.getSyncLogs(id).map { it.toSyncLogInfo() }
                FolderPairVersion.V2 -> syncLogsRepositoryV2.getSyncLogs(id).map { it.toSyncLogInfo() }
                // latestLogs takes 50 from each repository, so up to 100 logs are merged and
                // sorted by start time, newest first.
                null -> latestLogs(syncLogsRepo, syncLogsRepositoryV2, 50)
            }
            // Set once, with loaded true, after the read, so the screen never sees a half-filled
            // list.
            _state.value = SyncLogListUiState(logs, loaded = true)
        }
    }
}

/** The sync logs list; a log opens its details. */
@Composable
fun SyncLogListScreen(viewModel: SyncLogListViewModel, onNavigateBack: () -> Unit, onOpenSyncLog: (SyncLogInfo) -> Unit) {
    val state by viewModel.state.kmpCollectAsState()
    ScreenColumn(stringResource(MR.strings.syncLogs), onNavigateBack) {
        // The empty text appears only after loading, never while the read is still running.
        if (state.loaded && state.logs.isEmpty()) Text(stringResource(MR.strings.noSyncLogs))
        state.logs.forEach { SyncLogRow(it) { onOpenSyncLog(it) } }
    }
}

/** The log shown and the pair it belongs to (null while loading or when deleted). */
data class SyncLogDetailsUiState(val log: SyncLogInfo? = null, val folderPair: FolderPairInfo? = null, val missing: Boolean = false)

/** One sync log (route arguments `folderPairVersion`, `syncLogId`) with its pair. */
class SyncLogDetailsViewModel(
    savedStateHandle: SavedStateHandle,
    syncLogsRepo: SyncLogsRepo,
    syncLogsRepositoryV2: SyncLogsRepoV2,
) : ViewModel() {
    private val _state = MutableStateFlow(SyncLogDetailsUiState())
    val state: StateFlow<SyncLogDetailsUiState> = _state

    init {
        val id = savedStateHandle.get<Int>("syncLogId") ?: -1
        val version = FolderPairVersion.fromValue(savedStateHandle.get<Int>("folderPairVersion") ?: -1)
        viewModelScope.launch(Dispatchers.IO) {
            // A null version and a log the repository does not find both end in missing, so the
            // screen says so instead of staying blank.
            _state.value = when (version) {
                // The log may have no pair; the state then holds a log without folderPair, and the
                // pair link is not shown.
                FolderPairVersion.V1 -> syncLogsRepo.getSyncLog(id)?.let { SyncLogDetailsUiState(it.toSyncLogInfo(), it.folderPair?.toFolderPairInfo()) }
                FolderPairVersion.V2 -> syncLogsRepositoryV2.getSyncLog(id)?.let { SyncLogDetailsUiState(it.toSyncLogInfo(), it.folderPair?.toFolderPairInfo()) }
                null -> null
            } ?: SyncLogDetailsUiState(missing = true)
        }
    }
}

/** A sync log's result, times, counts and errors; links to its pair and to the permissions screen. */
@Composable
fun SyncLogDetailsScreen(
    viewModel: SyncLogDetailsViewModel,
    onNavigateBack: () -> Unit,
    gotoPermissions: () -> Unit,
    gotoFolderPair: (FolderPairInfo) -> Unit,
) {
    val state by viewModel.state.kmpCollectAsState()
    ScreenColumn(stringResource(MR.strings.syncLog), onNavigateBack) {
        if (state.missing) Text(stringResource(MR.strings.errorSyncLogMissing))
        // Until a log is loaded, or when it is missing, nothing below this line is composed.
        val log = state.log ?: return@ScreenColumn
        state.folderPair?.let { Links(stringResource(MR.strings.openFolderPair) to { gotoFolderPair(it) }) }
        Links(stringResource(MR.strings.permissions) to gotoPermissions)
        Text(log.folderPairName, style = MaterialTheme.typography.titleMedium)
        Text("${log.status} · ${log.startTime.shortText()} – ${log.endTime.shortText()}")
        Text(stringResource(MR.strings.logCounts, log.filesChecked, log.filesTransferred, log.filesDeleted))
        Text(stringResource(MR.strings.dataTransferred, log.dataTransferred))
        // Errors are shown only when the text has more than whitespace.
        log.errors?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * queued holds only the length of the queue; the queue screen shows the list itself.
 */
data class SyncStatusUiState(val running: List<SyncProgress> = emptyList(), val transfer: TransferInfo? = null, val queued: Int = 0)

/** What the engine runs now, live from its observer; a running sync can be cancelled. */
class SyncStatusViewModel(
    fileSyncObserverService: FileSyncObserverService,
    private val syncManager: SyncManager,
) : ViewModel() {
    /**
     * Eagerly starts collecting when the view model is built, so the empty initial state is
     * replaced as soon as the flows emit.
     */
    val state: StateFlow<SyncStatusUiState> = fileSyncObserverService.run {
        // Each emission of any of the three flows builds a new state, and the queued list is
        // reduced to its size.
        combine(running, transfer, queued) { r, t, q -> SyncStatusUiState(r, t, q.size) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SyncStatusUiState())

    /**
     * Runs in io on the view model's scope and returns the launched job, which the screens do not
     * use.
     */
    fun cancel(info: FolderPairInfo) = viewModelScope.launch(Dispatchers.IO) { syncManager.cancelSync(info) }
}

/** The running syncs with their progress and the file in transfer. */
@Composable
fun SyncStatusScreen(vm: SyncStatusViewModel, gotoBack: () -> Unit, gotoSyncQueue: () -> Unit) {
    val state by vm.state.kmpCollectAsState()
    ScreenColumn(stringResource(MR.strings.syncStatus), gotoBack) {
        // The link label carries the current queue length, for example "(3)" with three pairs
        // queued.
        Links(stringResource(MR.strings.syncQueue) + " (${state.queued})" to gotoSyncQueue)
        if (state.running.isEmpty()) Text(stringResource(MR.strings.nothingSyncing))
        state.running.forEach { p ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(Spacing.medium)) {
                    Text(p.folderPair.name, style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(MR.strings.progressSteps, p.actionsDone, p.actionsTotal))
                    Text(stringResource(MR.strings.logCounts, p.filesChecked, p.filesTransferred, p.filesDeleted))
                    // A transfer belongs to this card only when both id and version match, because
                    // pairs of the two versions are told apart by version as well as by id.
                    val t = state.transfer?.takeIf { it.folderPair.id == p.folderPair.id && it.folderPair.version == p.folderPair.version }
                    (t?.run { "$fileName: $transferred / $total" } ?: p.currentFile)?.let { Text(it) }
                    Links(stringResource(MR.strings.cancel) to { vm.cancel(p.folderPair) })
                }
            }
        }
    }
}

/** The engine's queue of syncs waiting to run, live from its observer; a queued sync can be cancelled. */
class SyncQueueViewModel(
    folderPairRepo: FolderPairRepository,
    folderPairRepoV2: FolderPairRepositoryV2,
    fileSyncObserverService: FileSyncObserverService,
    private val syncManager: SyncManager,
) : ViewModel() {
    /**
     * The observer's flow is exposed as it is, with no mapping.
     */
    val state: StateFlow<List<FolderPairInfo>> = fileSyncObserverService.queued

    fun cancel(info: FolderPairInfo) = viewModelScope.launch(Dispatchers.IO) { syncManager.cancelSync(info) }
}

@Composable
fun SyncQueueScreen(viewModel: SyncQueueViewModel, navigateBack: () -> Unit) {
    val queued by viewModel.state.kmpCollectAsState()
    ScreenColumn(stringResource(MR.strings.syncQueue), navigateBack) {
        if (queued.isEmpty()) Text(stringResource(MR.strings.queueEmpty))
        queued.forEachIndexed { i, info ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Numbered from 1, in queue order.
                Text("${i + 1}. ${info.name}")
                TextButton(onClick = { viewModel.cancel(info) }) { Text(stringResource(MR.strings.cancel)) }
            }
        }
    }
}

/** What comes next: the scheduled runs, live from the engine's observer. */
class SyncUpcomingViewModel(
    folderPairRepo: FolderPairRepository,
    folderPairRepoV2: FolderPairRepositoryV2,
    fileSyncObserverService: FileSyncObserverService,
    preferenceManager: PreferenceManager,
) : ViewModel() {
    /**
     * Exposed as the observer gives it; the screen reads the time and the pair of each entry.
     */
    val state = fileSyncObserverService.upcoming
}

@Composable
fun SyncUpcomingScreen(viewModel: SyncUpcomingViewModel, navigateUp: () -> Unit, navigateToFolderPair: (FolderPairInfo) -> Unit) {
    val upcoming by viewModel.state.kmpCollectAsState()
    ScreenColumn(stringResource(MR.strings.upcomingSyncs), navigateUp) {
        if (upcoming.isEmpty()) Text(stringResource(MR.strings.noUpcomingSyncs))
        // time is turned into a Date, so it is taken as milliseconds since the epoch; clicking an
        // entry opens its pair.
        upcoming.forEach { u ->
            Text("${Date(u.time).shortText()} · ${u.folderPair.name}", Modifier.clickable { navigateToFolderPair(u.folderPair) }.padding(Spacing.small))
        }
    }
}
