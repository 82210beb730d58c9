package dk.ixmerex.android.foldersync.ui.folderpairs.v1

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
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
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderSide
import dk.ixmerex.android.foldersync.ui.folderpairs.Links
import dk.ixmerex.android.foldersync.ui.folderpairs.Picker
import dk.ixmerex.android.foldersync.ui.folderpairs.ScheduleItem
import dk.ixmerex.android.foldersync.ui.folderpairs.SchedulesEditor
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.android.foldersync.ui.folderpairs.saveRows
import dk.ixmerex.android.foldersync.ui.folderpairs.text
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.FolderPair
import dk.ixmerex.foldersync.database.model.Schedule
import dk.ixmerex.foldersync.database.model.SyncRule
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.AutomationRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.ScheduleRepository
import dk.ixmerex.foldersync.database.repo.SyncRuleRepository
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import dk.ixmerex.foldersync.domain.mappers.FolderPairMapper
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.enums.SyncType
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.AppStartupTasks
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The v1 pair being edited with its schedules and filters; [message] reports the last action or a refusal. */
data class FolderPairDetailsUiState(
    val folderPair: FolderPair? = null,
    val schedules: List<ScheduleItem> = emptyList(),
    val filters: List<FilterItem> = emptyList(),
    val status: StringResource = MR.strings.statusIdle,
    val message: StringResource? = null,
    val deleted: Boolean = false,
)

/**
 * Details of a v1 folder pair (route arguments `folderPairId`, `isCopy`): edit and save its settings, schedules
 * and filters, delete it with its webhooks, sync it now. A copy is saved as a new pair.
 */
class FolderPairDetailsViewModel(
    savedStateHandle: SavedStateHandle,
    private val folderPairRepo: FolderPairRepository,
    accountRepo: AccountRepository,
    private val syncRuleRepo: ScheduleRepository,
    syncRuleRepository: SyncRuleRepository,
    private val webhookRepo: AutomationRepository,
    private val syncManager: SyncManager,
    private val appStartupTasks: AppStartupTasks,
    private val folderPairMapper: FolderPairMapper,
    accountMapper: AccountMapper,
    accountService: AccountService3,
    preferenceManager: PreferenceManager,
    settingsService: SettingsService,
) : ViewModel() {
    private val _state = MutableStateFlow(FolderPairDetailsUiState())
    val state: StateFlow<FolderPairDetailsUiState> = _state

    init {
        load(savedStateHandle.get<Int>("folderPairId") ?: -1, savedStateHandle.get<Boolean>("isCopy") ?: false)
    }

    private fun load(id: Int, asCopy: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        val pair = folderPairRepo.getFolderPair(id) ?: return@launch _state.update { it.copy(message = MR.strings.errorFolderPairMissing) }
        val d = folderPairMapper.toDetails(pair)
        val newId = { old: Int -> if (asCopy) 0 else old }
        _state.update {
            it.copy(
                folderPair = if (asCopy) pair.copy(id = 0, createdDate = null, hasPendingSync = false) else pair,
                schedules = d.schedules.map { s ->
                    ScheduleItem(newId(s.id), "${s.intervalMinutes}", s.requireWifi, s.requireCharging, s.enabled, s.cronExpression)
                },
                filters = d.syncRules.map { r -> FilterItem.of(newId(r.id), r.type, r.stringValue, r.longValue, r.include) },
                status = d.item.syncState.text(),
            )
        }
    }

    fun edit(folderPair: FolderPair) = _state.update { it.copy(folderPair = folderPair, message = null) }

    fun setSchedules(items: List<ScheduleItem>) = _state.update { it.copy(schedules = items) }

    fun setFilters(items: List<FilterItem>) = _state.update { it.copy(filters = items) }

    /** Saves the pair, its schedules and filters; a missing name or folder, or a filter without a value, is refused. */
    fun save() {
        val s = state.value
        val pair = s.folderPair ?: return
        val error = when {
            pair.name.isBlank() -> MR.strings.errorNameMissing
            pair.account == null || pair.localFolder.isBlank() || pair.remoteFolder.isBlank() -> MR.strings.errorFolderMissing
            !s.filters.all { it.isValid() } -> MR.strings.errorFilterValue
            else -> null
        }
        if (error != null) return _state.update { it.copy(message = error) }
        viewModelScope.launch(Dispatchers.IO) {
            val saved = folderPairRepo.upsertFolderPair(pair.copy(name = pair.name.trim(), createdDate = pair.createdDate ?: Date()))
            val id = saved.id
            saveRows(folderPairRepo.getSchedules(id), s.schedules.map {
                Schedule(it.id, id, it.enabled, it.minutes, it.cron, it.requireWifi, it.requireCharging)
            }, { it.id }, { folderPairRepo.upsertSchedule(it) }, folderPairRepo::deleteSchedule)
            saveRows(syncRuleRepo.getSyncRules(id), s.filters.map {
                SyncRule(it.id, id, it.type, it.stringValue, it.longValue, it.include)
            }, { it.id }, { syncRuleRepo.upsertSyncRule(it) }, syncRuleRepo::deleteSyncRule)
            if (saved.instantSync) appStartupTasks.startMonitoringDirectory(saved.localFolder, saved.toFolderPairInfo())
            syncManager.onUiActive()
            AppLogger.i(logTag(this), "Folder pair $id saved")
            load(id, false).join()
            _state.update { it.copy(message = MR.strings.saved) }
        }
    }

    fun delete() = stored { pair ->
        syncManager.cancelSync(pair.toFolderPairInfo())
        webhookRepo.deleteWebhooks(pair.id)
        folderPairRepo.deleteFolderPair(pair)
        _state.update { it.copy(deleted = true) }
    }

    fun syncNow() = stored { pair ->
        syncManager.syncNow(pair.toFolderPairInfo())
        _state.update { it.copy(status = folderPairMapper.toUiItem(pair.toFolderPairInfo()).syncState.text(), message = MR.strings.syncStarted) }
    }

    /** Runs [block] on the pair if it is stored (the engine reads it by id); an unsaved one must be saved first. */
    private fun stored(block: (FolderPair) -> Unit) {
        val pair = state.value.folderPair ?: return
        if (pair.id == 0) return _state.update { it.copy(message = MR.strings.errorSaveFirst) }
        viewModelScope.launch(Dispatchers.IO) { block(pair) }
    }
}

/** Details of a v1 folder pair: settings, schedules and filters to edit and save; delete, sync now, copy, logs. */
@Composable
fun FolderPairDetailsScreen(
    viewModel: FolderPairDetailsViewModel,
    fileSelectorViewModel: FileSelectorViewModel,
    onNavigateBack: () -> Unit,
    gotoSyncStatus: () -> Unit,
    gotoSyncQueue: () -> Unit,
    gotoSyncLogs: (Int) -> Unit,
    gotoCopy: (Int) -> Unit,
    onHelp: () -> Unit,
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
            stringResource(MR.strings.copy) to { gotoCopy(pair.id) },
            stringResource(MR.strings.delete) to viewModel::delete,
            stringResource(MR.strings.syncLogs) to { gotoSyncLogs(pair.id) },
            stringResource(MR.strings.syncStatus) to gotoSyncStatus,
            stringResource(MR.strings.syncQueue) to gotoSyncQueue,
            stringResource(MR.strings.help) to onHelp,
        )
        Text(stringResource(state.status))
        OutlinedTextField(pair.name, { viewModel.edit(pair.copy(name = it)) }, label = { Text(stringResource(MR.strings.name)) }, singleLine = true)
        FolderSide(stringResource(MR.strings.localFolder), null, pair.localFolder, fileSelectorViewModel) { a, p ->
            if (a.type == CloudClientType.LocalStorage) viewModel.edit(pair.copy(localFolder = p))
        }
        FolderSide(stringResource(MR.strings.remoteFolder), pair.account, pair.remoteFolder, fileSelectorViewModel) { a, p ->
            viewModel.edit(pair.copy(account = a, remoteFolder = p))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(MR.strings.direction))
            Picker(pair.syncType.name, SyncType.entries.map { it.name }) { viewModel.edit(pair.copy(syncType = SyncType.entries[it])) }
        }
        CheckRow(stringResource(MR.strings.enabled), pair.isEnabled) { viewModel.edit(pair.copy(isEnabled = it)) }
        CheckRow(stringResource(MR.strings.syncDeletions), pair.syncDeletions) { viewModel.edit(pair.copy(syncDeletions = it)) }
        CheckRow(stringResource(MR.strings.syncSubFolders), pair.syncSubFolders) { viewModel.edit(pair.copy(syncSubFolders = it)) }
        CheckRow(stringResource(MR.strings.instantSync), pair.instantSync) { viewModel.edit(pair.copy(instantSync = it)) }
        SchedulesEditor(state.schedules, viewModel::setSchedules)
        FiltersEditor(state.filters, viewModel::setFilters)
    }
}
