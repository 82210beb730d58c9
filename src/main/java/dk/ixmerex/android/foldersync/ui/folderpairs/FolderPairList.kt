package dk.ixmerex.android.foldersync.ui.folderpairs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2State
import dk.ixmerex.android.foldersync.utils.DefaultBannerLoader
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.domain.mappers.FolderPairMapper
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.AppStartupTasks
import dk.ixmerex.foldersync.services.AutomationService
import dk.ixmerex.foldersync.services.BatteryStateManager
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.SyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository as FolderPairRepositoryV2

/** A pair in a list: what it is, whether it is enabled, and what the engine does with it now. */
data class FolderPairItem(val info: FolderPairInfo, val enabled: Boolean, val status: StringResource)

data class FolderPairListUiState(val pairs: List<FolderPairItem> = emptyList(), val syncDisabled: Boolean = false)

/** The folder pair list: v1 and v2 pairs with their sync status (refreshed every 2 s), and sync now. */
class FolderPairListViewModel(
    savedStateHandle: SavedStateHandle,
    private val folderPairRepo: FolderPairRepository,
    private val folderPairRepoV2: FolderPairRepositoryV2,
    private val folderPairV2State: FolderPairV2State,
    private val syncManager: SyncManager,
    accountService: AccountService3,
    private val folderPairMapper: FolderPairMapper,
    automationService: AutomationService,
    batteryStateManager: BatteryStateManager,
    preferenceManager: PreferenceManager,
    appStartupTasks: AppStartupTasks,
    private val settingsService: SettingsService,
    private val analyticsService: AnalyticsService,
) : ViewModel() {
    private val _state = MutableStateFlow(FolderPairListUiState())
    val state: StateFlow<FolderPairListUiState> = _state

    init {
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                delay(2000)
                updateStatuses()
            }
        }
    }

    /** Reads the pairs again (the screen calls it when shown). */
    fun refresh() = viewModelScope.launch(Dispatchers.IO) {
        analyticsService.trackEvent("folder_pair_list")
        val pairs = folderPairRepo.getFolderPairs().map { it.toFolderPairInfo() to it.isEnabled } +
            folderPairRepoV2.getFolderPairs().map { it.toFolderPairInfo() to it.isEnabled }
        _state.value = FolderPairListUiState(
            pairs.map { (info, enabled) -> FolderPairItem(info, enabled, folderPairMapper.toUiItem(info).syncState.text()) },
            settingsService.preferenceState.value.syncDisabled,
        )
    }

    fun syncNow(info: FolderPairInfo) = viewModelScope.launch(Dispatchers.IO) {
        when (info) {
            is FolderPairInfo.V1 -> syncManager.syncNow(info)
            is FolderPairInfo.V2 -> folderPairV2State.syncNow(info.folderPair)
        }
        updateStatuses()
    }

    private fun updateStatuses() = _state.update { s ->
        s.copy(pairs = s.pairs.map { it.copy(status = folderPairMapper.toUiItem(it.info).syncState.text()) })
    }
}

/** A pair's card: name, ends, status, and the [actions] offered on it. */
@Composable
fun FolderPairCard(item: FolderPairItem, vararg actions: Pair<String, () -> Any?>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Spacing.medium)) {
            Text(item.info.name, style = MaterialTheme.typography.titleMedium)
            Text(item.info.describe())
            Text(stringResource(if (item.enabled) item.status else MR.strings.statusDisabled))
            Links(*actions)
        }
    }
}

/** The folder pairs (v1 and v2) with their status: open, copy, create, sync now, their logs, sync status, queue. */
@Composable
fun FolderPairListScreen(
    viewModel: FolderPairListViewModel,
    bannerAdLoader: DefaultBannerLoader,
    onOpenFolderPair: (FolderPairInfo, Boolean) -> Unit,
    onCreateFolderPair: () -> Unit,
    onOpenSyncLogs: (FolderPairInfo) -> Unit,
    gotoSyncStatus: () -> Unit,
    gotoSyncQueue: () -> Unit,
    onHelp: () -> Unit,
) {
    val state by viewModel.state.kmpCollectAsState()
    LaunchedEffect(Unit) { viewModel.refresh() }
    ScreenColumn(stringResource(MR.strings.folderPairs), null) {
        Links(
            stringResource(MR.strings.createFolderPair) to onCreateFolderPair,
            stringResource(MR.strings.syncStatus) to gotoSyncStatus,
            stringResource(MR.strings.syncQueue) to gotoSyncQueue,
            stringResource(MR.strings.help) to onHelp,
        )
        if (state.syncDisabled) Text(stringResource(MR.strings.syncDisabledNotice), color = MaterialTheme.colorScheme.error)
        if (state.pairs.isEmpty()) Text(stringResource(MR.strings.noFolderPairs))
        state.pairs.forEach { item ->
            FolderPairCard(
                item,
                stringResource(MR.strings.open) to { onOpenFolderPair(item.info, false) },
                stringResource(MR.strings.copy) to { onOpenFolderPair(item.info, true) },
                stringResource(MR.strings.syncNow) to { viewModel.syncNow(item.info) },
                stringResource(MR.strings.syncLogs) to { onOpenSyncLogs(item.info) },
            )
        }
    }
}
