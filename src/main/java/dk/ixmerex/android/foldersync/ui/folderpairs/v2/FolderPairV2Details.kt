package dk.ixmerex.android.foldersync.ui.folderpairs.v2

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.CheckRow
import dk.ixmerex.android.foldersync.ui.folderpairs.FilterItem
import dk.ixmerex.android.foldersync.ui.folderpairs.FiltersEditor
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairV2Fields
import dk.ixmerex.android.foldersync.ui.folderpairs.Links
import dk.ixmerex.android.foldersync.ui.folderpairs.Picker
import dk.ixmerex.android.foldersync.ui.folderpairs.ScheduleItem
import dk.ixmerex.android.foldersync.ui.folderpairs.SchedulesEditor
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.android.foldersync.ui.folderpairs.SectionTitle
import dk.ixmerex.android.foldersync.ui.folderpairs.refusal
import dk.ixmerex.android.foldersync.ui.folderpairs.removed
import dk.ixmerex.android.foldersync.ui.folderpairs.replaced
import dk.ixmerex.android.foldersync.ui.folderpairs.statusOf
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.v2.FilterV2
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2
import dk.ixmerex.foldersync.database.model.v2.WebhookV2
import dk.ixmerex.foldersync.database.repo.v2.FolderPairV2Repository
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.SyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The v2 pair being edited with its parts; [message] reports the last action or why it was refused. */
data class FolderPairV2DetailsUiState(
    val folderPair: FolderPairV2? = null,
    val schedules: List<ScheduleItem> = emptyList(),
    val filters: List<FilterItem> = emptyList(),
    val webhooks: List<WebhookV2> = emptyList(),
    val status: StringResource = MR.strings.statusIdle,
    val message: StringResource? = null,
    val deleted: Boolean = false,
)

/**
 * Details of a v2 folder pair (route arguments `folderPairId`, `isCopy`): edit and save its settings, schedules,
 * filters and webhooks, delete it, sync it now or analyze it. A copy is saved as a new pair.
 */
class FolderPairV2DetailsViewModel(
    savedStateHandle: SavedStateHandle,
    private val folderPairV2State: FolderPairV2State,
    private val syncManager: SyncManager,
    folderPairRepo: FolderPairV2Repository,
    accountService: AccountService3,
    settingsService: SettingsService,
    preferenceManager: PreferenceManager,
) : ViewModel() {
    private val _state = MutableStateFlow(FolderPairV2DetailsUiState())
    val state: StateFlow<FolderPairV2DetailsUiState> = _state
    private var storedSchedules = emptyList<ScheduleV2>()

    init {
        load(savedStateHandle.get<Int>("folderPairId") ?: -1, savedStateHandle.get<Boolean>("isCopy") ?: false)
    }

    private fun load(id: Int, asCopy: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        val d = folderPairV2State.load(id, asCopy) ?: return@launch _state.update { it.copy(message = MR.strings.errorFolderPairMissing) }
        storedSchedules = d.schedules
        _state.update {
            it.copy(
                folderPair = d.folderPair,
                schedules = d.schedules.map { s -> ScheduleItem(s.id, "${s.intervalMinutes}", s.requireWifi, s.requireCharging, s.enabled, s.cronExpression) },
                filters = d.filters.map { f -> FilterItem.of(f.id, f.type, f.stringValue, f.longValue, f.include) },
                webhooks = d.webhooks,
                status = syncManager.statusOf(d.folderPair.toFolderPairInfo()),
            )
        }
    }

    fun edit(folderPair: FolderPairV2) = _state.update { it.copy(folderPair = folderPair, message = null) }

    fun setSchedules(items: List<ScheduleItem>) = _state.update { it.copy(schedules = items) }

    fun setFilters(items: List<FilterItem>) = _state.update { it.copy(filters = items) }

    fun setWebhooks(items: List<WebhookV2>) = _state.update { it.copy(webhooks = items) }

    /** Saves the pair with its parts; a missing name or folder, or a filter without a value, is refused. */
    fun save() {
        val s = state.value
        val pair = s.folderPair ?: return
        (pair.refusal() ?: MR.strings.errorFilterValue.takeUnless { s.filters.all { it.isValid() } })
            ?.let { error -> return _state.update { it.copy(message = error) } }
        val details = FolderPairV2Details(
            pair.copy(name = pair.name.trim()),
            s.schedules.map { i ->
                val name = storedSchedules.find { it.id == i.id }?.name.orEmpty()
                ScheduleV2(i.id, pair.id, name, i.enabled, i.minutes, i.cron, i.requireWifi, i.requireCharging)
            },
            s.filters.map { FilterV2(it.id, pair.id, it.type, it.stringValue, it.longValue, it.include) },
            s.webhooks,
        )
        viewModelScope.launch(Dispatchers.IO) {
            val saved = folderPairV2State.save(details)
            load(saved.id, false).join()
            _state.update { it.copy(message = MR.strings.saved) }
        }
    }

    fun delete() = stored { pair ->
        folderPairV2State.delete(pair)
        _state.update { it.copy(deleted = true) }
    }

    fun syncNow() = stored { pair ->
        folderPairV2State.syncNow(pair)
        _state.update { it.copy(status = syncManager.statusOf(pair.toFolderPairInfo()), message = MR.strings.syncStarted) }
    }

    fun analyze() = stored { pair ->
        folderPairV2State.analyze(pair)
        _state.update { it.copy(message = MR.strings.analyzeStarted) }
    }

    /** Runs [block] on the pair if it is stored (the engine reads it by id); an unsaved one must be saved first. */
    private fun stored(block: (FolderPairV2) -> Unit) {
        val pair = state.value.folderPair ?: return
        if (pair.id == 0) return _state.update { it.copy(message = MR.strings.errorSaveFirst) }
        viewModelScope.launch(Dispatchers.IO) { block(pair) }
    }
}

/**
 * Details of a v2 folder pair: its settings, schedules, filters and webhooks to edit and save; delete, sync now,
 * analyze, copy, its logs, sync status and queue.
 */
@Composable
fun FolderPairV2DetailsScreen(
    viewModel: FolderPairV2DetailsViewModel,
    fileSelectorViewModel: FileSelectorViewModel,
    onNavigateBack: () -> Unit,
    gotoSyncStatus: () -> Unit,
    gotoSyncQueue: () -> Unit,
    gotoSyncLogs: (Int) -> Unit,
    gotoCopy: (Int) -> Unit,
    onHelp: () -> Unit,
    onAddAccount: (CloudClientType) -> Unit,
) {
    val state by viewModel.state.kmpCollectAsState()
    LaunchedEffect(state.deleted) { if (state.deleted) onNavigateBack() }
    val pair = state.folderPair
    ScreenColumn(pair?.name ?: stringResource(MR.strings.folderPair), onNavigateBack) {
        state.message?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.primary) }
        if (pair == null) return@ScreenColumn
        Links(
            stringResource(MR.strings.save) to viewModel::save,
            stringResource(MR.strings.syncNow) to viewModel::syncNow,
            stringResource(MR.strings.analyze) to viewModel::analyze,
            stringResource(MR.strings.copy) to { gotoCopy(pair.id) },
            stringResource(MR.strings.delete) to viewModel::delete,
            stringResource(MR.strings.syncLogs) to { gotoSyncLogs(pair.id) },
            stringResource(MR.strings.syncStatus) to gotoSyncStatus,
            stringResource(MR.strings.syncQueue) to gotoSyncQueue,
            stringResource(MR.strings.help) to onHelp,
            stringResource(MR.strings.addAccountOfType, CloudClientType.Dropbox.name) to { onAddAccount(CloudClientType.Dropbox) },
        )
        Text(stringResource(state.status))
        FolderPairV2Fields(pair, fileSelectorViewModel, viewModel::edit)
        CheckRow(stringResource(MR.strings.enabled), pair.isEnabled) { viewModel.edit(pair.copy(isEnabled = it)) }
        CheckRow(stringResource(MR.strings.syncDeletions), pair.syncDeletions) { viewModel.edit(pair.copy(syncDeletions = it)) }
        CheckRow(stringResource(MR.strings.instantSync), pair.syncOnChanges) { viewModel.edit(pair.copy(syncOnChanges = it)) }
        SchedulesEditor(state.schedules, viewModel::setSchedules)
        FiltersEditor(state.filters, viewModel::setFilters)
        SectionTitle(stringResource(MR.strings.webhooks))
        state.webhooks.forEachIndexed { i, w ->
            val change = { hook: WebhookV2 -> viewModel.setWebhooks(state.webhooks.replaced(i, hook)) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(w.name, { change(w.copy(name = it)) }, Modifier.width(140.dp), label = { Text(stringResource(MR.strings.name)) })
                OutlinedTextField(w.url, { change(w.copy(url = it)) }, Modifier.width(260.dp), label = { Text("URL") })
                Picker(w.method, METHODS) { change(w.copy(method = METHODS[it])) }
                TextButton(onClick = { viewModel.setWebhooks(state.webhooks.removed(i)) }) { Text(stringResource(MR.strings.remove)) }
            }
        }
        TextButton(onClick = { viewModel.setWebhooks(state.webhooks + WebhookV2()) }) { Text(stringResource(MR.strings.addWebhook)) }
    }
}

private val METHODS = listOf("GET", "POST", "PUT")
