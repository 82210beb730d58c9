package dk.ixmerex.android.foldersync.ui.synclog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import dk.ixmerex.foldersync.database.repo.SyncLogsRepo
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.FolderPairVersion
import dk.ixmerex.foldersync.domain.models.SyncLogInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.domain.models.toSyncLogInfo
import dk.ixmerex.foldersync.lib.localization.MR
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo as SyncLogsRepoV2

/** A date as the screens show it, or "–" when there is none. */
fun Date?.shortText(): String = this?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(it) } ?: "–"

/** One sync log as a card: pair, result, time and counts; [onClick] opens it. */
@Composable
fun SyncLogRow(log: SyncLogInfo, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(Spacing.medium)) {
            Text("${log.folderPairName} · ${log.status} · ${log.startTime.shortText()}")
            Text(stringResource(MR.strings.logCounts, log.filesChecked, log.filesTransferred, log.filesDeleted))
        }
    }
}

data class SyncLogListUiState(val logs: List<SyncLogInfo> = emptyList(), val loaded: Boolean = false)

/**
 * The sync logs of one pair (route arguments `folderPairVersion`, `folderPairId`), newest first; without a pair,
 * the newest logs of all pairs.
 */
class SyncLogListViewModel(
    savedStateHandle: SavedStateHandle,
    syncLogsRepo: SyncLogsRepo,
    syncLogsRepositoryV2: SyncLogsRepoV2,
    preferenceManager: PreferenceManager,
) : ViewModel() {
    private val _state = MutableStateFlow(SyncLogListUiState())
    val state: StateFlow<SyncLogListUiState> = _state

    init {
        val version = FolderPairVersion.fromValue(savedStateHandle.get<Int>("folderPairVersion") ?: -1)
        val id = savedStateHandle.get<Int>("folderPairId") ?: -1
        viewModelScope.launch(Dispatchers.IO) {
            val logs = when (version.takeIf { id > 0 }) {
                FolderPairVersion.V1 -> syncLogsRepo.getSyncLogs(id).map { it.toSyncLogInfo() }
                FolderPairVersion.V2 -> syncLogsRepositoryV2.getSyncLogs(id).map { it.toSyncLogInfo() }
                null -> (syncLogsRepo.getLatestSyncLogs(LATEST).map { it.toSyncLogInfo() } +
                    syncLogsRepositoryV2.getLatestSyncLogs(LATEST).map { it.toSyncLogInfo() }).sortedByDescending { it.startTime }
            }
            _state.value = SyncLogListUiState(logs, loaded = true)
        }
    }

    private companion object {
        const val LATEST = 50
    }
}

/** The sync logs list; a log opens its details. */
@Composable
fun SyncLogListScreen(viewModel: SyncLogListViewModel, onNavigateBack: () -> Unit, onOpenSyncLog: (SyncLogInfo) -> Unit) {
    val state by viewModel.state.kmpCollectAsState()
    ScreenColumn(stringResource(MR.strings.syncLogs), onNavigateBack) {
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
            _state.value = when (version) {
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
        val log = state.log ?: return@ScreenColumn
        Links(
            *listOfNotNull(
                state.folderPair?.let { pair -> stringResource(MR.strings.openFolderPair) to { gotoFolderPair(pair) } },
                stringResource(MR.strings.permissions) to gotoPermissions,
            ).toTypedArray(),
        )
        Text(log.folderPairName, style = MaterialTheme.typography.titleMedium)
        Text("${log.status} · ${log.startTime.shortText()} – ${log.endTime.shortText()}")
        Text(stringResource(MR.strings.logCounts, log.filesChecked, log.filesTransferred, log.filesDeleted))
        Text(stringResource(MR.strings.dataTransferred, log.dataTransferred))
        log.errors?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
