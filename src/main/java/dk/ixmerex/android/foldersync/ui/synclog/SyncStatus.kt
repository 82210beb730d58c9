package dk.ixmerex.android.foldersync.ui.synclog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.ui.folderpairs.Links
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.android.foldersync.ui.folderpairs.SectionTitle
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import dk.ixmerex.foldersync.sync.observer.SyncProgress
import dk.ixmerex.foldersync.sync.observer.TransferInfo
import dk.ixmerex.foldersync.sync.observer.UpcomingSync
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository as FolderPairRepositoryV2

data class SyncStatusUiState(val running: List<SyncProgress> = emptyList(), val transfer: TransferInfo? = null, val queued: Int = 0)

/** What the engine runs now, live from its observer; a running sync can be paused, resumed or cancelled. */
class SyncStatusViewModel(
    fileSyncObserverService: FileSyncObserverService,
    private val syncManager: SyncManager,
) : ViewModel() {
    val state: StateFlow<SyncStatusUiState> = fileSyncObserverService.run {
        combine(running, transfer, queued) { r, t, q -> SyncStatusUiState(r, t, q.size) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SyncStatusUiState())

    fun pauseOrResume(progress: SyncProgress) = viewModelScope.launch(Dispatchers.IO) {
        if (progress.paused) syncManager.resumeSync(progress.folderPair) else syncManager.pauseSync(progress.folderPair)
    }

    fun cancel(progress: SyncProgress) = viewModelScope.launch(Dispatchers.IO) { syncManager.cancelSync(progress.folderPair) }
}

/** The running syncs with their progress and the file in transfer. */
@Composable
fun SyncStatusScreen(vm: SyncStatusViewModel, gotoBack: () -> Unit, gotoLogs: () -> Unit) {
    val state by vm.state.kmpCollectAsState()
    ScreenColumn(stringResource(MR.strings.syncStatus), gotoBack) {
        Links(stringResource(MR.strings.syncQueue) + " (${state.queued})" to gotoLogs)
        if (state.running.isEmpty()) Text(stringResource(MR.strings.nothingSyncing))
        state.running.forEach { p ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(Spacing.medium)) {
                    Text(p.folderPair.name, style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(MR.strings.progressSteps, p.actionsDone, p.actionsTotal))
                    Text(stringResource(MR.strings.logCounts, p.filesChecked, p.filesTransferred, p.filesDeleted))
                    state.transfer?.takeIf { it.folderPair.id == p.folderPair.id && it.folderPair.version == p.folderPair.version }?.let { t ->
                        Text("${t.fileName}: ${t.transferred} / ${t.total}")
                        if (t.total > 0) LinearProgressIndicator(progress = { t.transferred.toFloat() / t.total }, Modifier.fillMaxWidth())
                    } ?: p.currentFile?.let { Text(it) }
                    Links(
                        stringResource(if (p.paused) MR.strings.resume else MR.strings.pause) to { vm.pauseOrResume(p) },
                        stringResource(MR.strings.cancel) to { vm.cancel(p) },
                    )
                }
            }
        }
    }
}

/** The [queued] syncs in order, and the [pending] pairs waiting until their conditions allow a sync. */
data class SyncQueueUiState(val queued: List<FolderPairInfo> = emptyList(), val pending: List<FolderPairInfo> = emptyList())

/** What waits: the engine's queue (live) and the pairs with a pending sync (read from the stores). */
class SyncQueueViewModel(
    private val folderPairRepo: FolderPairRepository,
    private val folderPairRepoV2: FolderPairRepositoryV2,
    fileSyncObserverService: FileSyncObserverService,
    private val syncManager: SyncManager,
) : ViewModel() {
    private val pending = MutableStateFlow<List<FolderPairInfo>>(emptyList())
    val state: StateFlow<SyncQueueUiState> = combine(fileSyncObserverService.queued, pending, ::SyncQueueUiState)
        .stateIn(viewModelScope, SharingStarted.Eagerly, SyncQueueUiState())

    fun refresh() = viewModelScope.launch(Dispatchers.IO) {
        pending.value = folderPairRepo.getFolderPairs().filter { it.hasPendingSync }.map { it.toFolderPairInfo() } +
            folderPairRepoV2.getFolderPairs().filter { it.hasPendingSync }.map { it.toFolderPairInfo() }
    }

    /** Takes [info] out of the queue. */
    fun cancel(info: FolderPairInfo) = viewModelScope.launch(Dispatchers.IO) { syncManager.cancelSync(info) }
}

@Composable
fun SyncQueueScreen(viewModel: SyncQueueViewModel, navigateBack: () -> Unit) {
    val state by viewModel.state.kmpCollectAsState()
    LaunchedEffect(Unit) { viewModel.refresh() }
    ScreenColumn(stringResource(MR.strings.syncQueue), navigateBack) {
        if (state.queued.isEmpty()) Text(stringResource(MR.strings.queueEmpty))
        state.queued.forEachIndexed { i, info ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${i + 1}. ${info.name}")
                TextButton(onClick = { viewModel.cancel(info) }) { Text(stringResource(MR.strings.cancel)) }
            }
        }
        if (state.pending.isNotEmpty()) SectionTitle(stringResource(MR.strings.pendingSyncs))
        state.pending.forEach { Text(it.name) }
    }
}

data class SyncUpcomingUiState(val upcoming: List<UpcomingSync> = emptyList(), val syncDisabled: Boolean = false)

/** What comes next: the scheduled runs, live from the observer, and whether syncing is switched off. */
class SyncUpcomingViewModel(
    folderPairRepo: FolderPairRepository,
    folderPairRepoV2: FolderPairRepositoryV2,
    fileSyncObserverService: FileSyncObserverService,
    private val preferenceManager: PreferenceManager,
) : ViewModel() {
    private val syncDisabled = MutableStateFlow(false)
    val state: StateFlow<SyncUpcomingUiState> = combine(fileSyncObserverService.upcoming, syncDisabled, ::SyncUpcomingUiState)
        .stateIn(viewModelScope, SharingStarted.Eagerly, SyncUpcomingUiState())

    fun refresh() = viewModelScope.launch(Dispatchers.IO) { syncDisabled.value = preferenceManager.getSyncDisabled() }
}

@Composable
fun SyncUpcomingScreen(viewModel: SyncUpcomingViewModel, navigateUp: () -> Unit, navigateToFolderPair: (FolderPairInfo) -> Unit) {
    val state by viewModel.state.kmpCollectAsState()
    LaunchedEffect(Unit) { viewModel.refresh() }
    ScreenColumn(stringResource(MR.strings.upcomingSyncs), navigateUp) {
        if (state.syncDisabled) Text(stringResource(MR.strings.syncDisabledNotice), color = MaterialTheme.colorScheme.error)
        if (state.upcoming.isEmpty()) Text(stringResource(MR.strings.noUpcomingSyncs))
        state.upcoming.forEach { u ->
            Text("${Date(u.time).shortText()} · ${u.folderPair.name}", Modifier.clickable { navigateToFolderPair(u.folderPair) }.padding(Spacing.small))
        }
    }
}
