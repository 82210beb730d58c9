/*
 * Lists the stored folder pairs and creates new v2 pairs. pairItems reads both repositories, v1
 * first, and gives each pair its status from statusOf. The list view model reloads the full list
 * on refresh, and every 2 s it recomputes only the statuses of the items it already holds, through
 * restated. Pairs added, renamed or deleted elsewhere therefore appear only after the next
 * refresh. The create view model holds the pair being typed and checks it with refusal before
 * writing it. It reports success by setting created, and the screen turns that into navigation.
 */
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
import dk.ixmerex.android.foldersync.compose.widgets.ButtonNormal
import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2State
import dk.ixmerex.android.foldersync.utils.DefaultBannerLoader
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.v2.FolderPairV2Repository
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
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
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository as FolderPairRepositoryV2

/** A pair in a list and what the engine does with it now. */
data class FolderPairItem(val info: FolderPairInfo, val status: StringResource)

/** Every stored pair (v1, then v2) as a list item with its status now. */
internal fun SyncManager.pairItems(v1: FolderPairRepository, v2: FolderPairRepositoryV2): List<FolderPairItem> =
    (v1.getFolderPairs().map { it.toFolderPairInfo() } + v2.getFolderPairs().map { it.toFolderPairInfo() }).map { FolderPairItem(it, statusOf(it)) }

/**
 * Keeps each item's info as it is and recomputes only its status; the repositories are not read
 * again.
 */
internal fun SyncManager.restated(items: List<FolderPairItem>) = items.map { it.copy(status = statusOf(it.info)) }

/** The folder pair list: v1 and v2 pairs with their sync status (refreshed every 2 s), and sync now. */
class FolderPairListViewModel(
    savedStateHandle: SavedStateHandle,
    private val folderPairRepo: FolderPairRepository,
    private val folderPairRepoV2: FolderPairRepositoryV2,
    folderPairV2State: FolderPairV2State,
    private val syncManager: SyncManager,
    accountService: AccountService3,
    folderPairMapper: FolderPairMapper,
    automationService: AutomationService,
    batteryStateManager: BatteryStateManager,
    preferenceManager: PreferenceManager,
    appStartupTasks: AppStartupTasks,
    settingsService: SettingsService,
    private val analyticsService: AnalyticsService,
) : ViewModel() {
    /**
     * Stays empty until the first refresh finishes, so the screen shows its empty text in the
     * meantime.
     */
    private val _state = MutableStateFlow(emptyList<FolderPairItem>())
    val state: StateFlow<List<FolderPairItem>> = _state

    init {
        // The loop runs until viewModelScope is cancelled, which happens when the view model is
        // cleared.
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                // The first status update comes 2 s after the view model is created.
                delay(2000)
                updateStatuses()
            }
        }
    }

    /**
     * Every refresh also sends an analytics event, and it replaces the list as a whole.
     */
    fun refresh() = viewModelScope.launch(Dispatchers.IO) {
        analyticsService.trackEvent("folder_pair_list")
        _state.value = syncManager.pairItems(folderPairRepo, folderPairRepoV2)
    }

    fun syncNow(info: FolderPairInfo) = viewModelScope.launch(Dispatchers.IO) {
        syncManager.syncNow(info)
        // The status is updated straight away, so the card reflects the request without waiting
        // for the next 2 s tick.
        updateStatuses()
    }

    /**
     * update applies restated to the list held at that moment and retries if the list is replaced
     * at the same time.
     */
    private fun updateStatuses() = _state.update(syncManager::restated)
}

/** A pair's card: name, ends, status, and the [actions] offered on it. */
@Composable
fun FolderPairCard(item: FolderPairItem, vararg actions: Pair<String, () -> Any?>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Spacing.medium)) {
            Text(item.info.name, style = MaterialTheme.typography.titleMedium)
            // V1 shows, for example, "local folder ↔ account name: remote folder"; V2 shows each
            // side's account name and path.
            val (ends, enabled) = when (val info = item.info) {
                is FolderPairInfo.V1 -> info.folderPair.run { "$localFolder ↔ ${account?.name}: $remoteFolder" to isEnabled }
                is FolderPairInfo.V2 -> info.folderPair.run { "${left.name}: $leftFolderPath ↔ ${right.name}: $rightFolderPath" to isEnabled }
            }
            Text(ends)
            // A disabled pair shows the disabled text whatever the engine reports for it.
            Text(stringResource(if (enabled) item.status else MR.strings.statusDisabled))
            Links(*actions)
        }
    }
}

/** The folder pairs with their status: open, copy, create, sync now, their logs, sync status, queue. */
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
    val pairs by viewModel.state.kmpCollectAsState()
    // Keyed on Unit, so refresh runs each time the screen enters composition, including on a
    // return to it.
    LaunchedEffect(Unit) { viewModel.refresh() }
    ScreenColumn(stringResource(MR.strings.folderPairs), null) {
        Links(
            stringResource(MR.strings.createFolderPair) to onCreateFolderPair,
            stringResource(MR.strings.syncStatus) to gotoSyncStatus,
            stringResource(MR.strings.syncQueue) to gotoSyncQueue,
        )
        // This text also shows while the first refresh is still loading.
        if (pairs.isEmpty()) Text(stringResource(MR.strings.noFolderPairs))
        // Open and Copy both open the pair's details; the Boolean is true only for Copy.
        pairs.forEach { item ->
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

/** The new pair as typed so far; [error] says why saving was refused; [created] is set once it is saved. */
data class FolderPairCreateUiState(
    val folderPair: FolderPairV2 = FolderPairV2(),
    val error: StringResource? = null,
    val created: FolderPairInfo? = null,
)

/** Creates a v2 pair; its left side starts on the route's `accountId` account, the right on the local one. */
class FolderPairCreateViewModel(
    savedStateHandle: SavedStateHandle,
    accountMapper: AccountMapper,
    accountRepository: AccountRepository,
    folderPairRepository: FolderPairRepository,
    private val folderPairRepoV2: FolderPairV2Repository,
    private val analyticsService: AnalyticsService,
    settingsService: SettingsService,
) : ViewModel() {
    private val _state = MutableStateFlow(FolderPairCreateUiState())
    val state: StateFlow<FolderPairCreateUiState> = _state

    init {
        viewModelScope.launch(Dispatchers.IO) {
            val local = accountRepository.getLocalAccount()
            // A missing or non-positive accountId, or an id with no account, leaves start null, so
            // the left side falls back to the local account.
            val start = savedStateHandle.get<Int>("accountId")?.takeIf { it > 0 }?.let { accountRepository.getAccount(it) }
            // The current pair is copied, so fields typed before the lookup ends are kept, but
            // both sides are set over whatever was picked.
            _state.update { it.copy(folderPair = it.folderPair.copy(left = start ?: local, right = local)) }
        }
    }

    /**
     * Clears the error, so a refusal message disappears on the next edit.
     */
    fun edit(folderPair: FolderPairV2) = _state.update { it.copy(folderPair = folderPair, error = null) }

    fun save() {
        val pair = state.value.folderPair
        // A refused pair only sets the error and returns; nothing is written and created stays
        // null.
        pair.refusal()?.let { error -> return _state.update { it.copy(error = error) } }
        viewModelScope.launch(Dispatchers.IO) {
            // The name is trimmed and the creation date set at save; the saved pair returned
            // carries its new id.
            val saved = folderPairRepoV2.upsertFolderPair(pair.copy(name = pair.name.trim(), createdDate = Date()))
            AppLogger.i(logTag(this), "Folder pair ${saved.id} created")
            analyticsService.trackEvent("folder_pair_created")
            // Setting created is what makes the screen move on to the new pair's details.
            _state.update { it.copy(created = saved.toFolderPairInfo()) }
        }
    }
}

/** Creating a folder pair; once saved, its details open. */
@Composable
fun FolderPairCreateScreen(
    viewModel: FolderPairCreateViewModel,
    fileSelectorViewModel: FileSelectorViewModel,
    onNavigateBack: () -> Unit,
    onFolderPairCreated: (FolderPairInfo) -> Unit,
    onAddAccount: (CloudClientType) -> Unit,
) {
    val state by viewModel.state.kmpCollectAsState()
    // Keyed on created, so the callback fires once, when created changes from null to the saved
    // pair.
    LaunchedEffect(state.created) { state.created?.let(onFolderPairCreated) }
    ScreenColumn(stringResource(MR.strings.createFolderPair), onNavigateBack) {
        // Every field change goes through edit, which also clears a shown refusal.
        FolderPairV2Fields(state.folderPair, fileSelectorViewModel, viewModel::edit)
        state.error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        ButtonNormal(modifier = Modifier, text = stringResource(MR.strings.save), onClick = viewModel::save)
        // Adding an account is offered here only for the Dropbox type.
        Links(stringResource(MR.strings.addAccountOfType, CloudClientType.Dropbox.name) to { onAddAccount(CloudClientType.Dropbox) })
    }
}
