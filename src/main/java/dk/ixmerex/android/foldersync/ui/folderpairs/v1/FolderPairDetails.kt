/*
 * Shows and edits one v1 folder pair, meaning its name, local folder, remote account and folder,
 * direction and flags, and writes it back with its schedules and filters. The view model reads the
 * pair from the stored state, turns it into a PairDetailsUiState with editable schedule and filter
 * rows, and checks it with refusal before saving. Saving stores the pair first, because its id is
 * needed to link the rows. It then starts folder monitoring when instant sync is on, and notifies
 * the SyncManager. The screen only builds fields, and each change goes to viewModel.edit as a
 * whole new copy of the pair.
 */
package dk.ixmerex.android.foldersync.ui.folderpairs.v1

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.SavedStateHandle
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.CheckRow
import dk.ixmerex.android.foldersync.ui.folderpairs.Picker
import dk.ixmerex.android.foldersync.ui.folderpairs.FilterItem
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderSide
import dk.ixmerex.android.foldersync.ui.folderpairs.PairDetailsColumn
import dk.ixmerex.android.foldersync.ui.folderpairs.PairDetailsUiState
import dk.ixmerex.android.foldersync.ui.folderpairs.PairDetailsViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.ScheduleItem
import dk.ixmerex.android.foldersync.ui.folderpairs.saveRows
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.FolderPair
import dk.ixmerex.foldersync.database.model.Schedule
import dk.ixmerex.foldersync.database.model.SyncRule
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.WebhooksRepo
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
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

/** Details of v1 pair `folderPairId` (or a copy with `isCopy`); deleting it deletes its webhooks too. */
class FolderPairDetailsViewModel(
    savedStateHandle: SavedStateHandle,
    private val folderPairRepo: FolderPairRepository,
    accountRepo: AccountRepository,
    private val syncRuleRepo: SyncRuleRepository,
    syncRuleRepository: SyncRuleRepository,
    private val webhookRepo: WebhooksRepo,
    syncManager: SyncManager,
    private val appStartupTasks: AppStartupTasks,
    private val folderPairMapper: FolderPairMapper,
    accountMapper: AccountMapper,
    accountService: AccountService3,
    preferenceManager: PreferenceManager,
    settingsService: SettingsService,
) : PairDetailsViewModel<FolderPair>(syncManager, FolderPair::toFolderPairInfo) {
    /**
     * The navigation arguments are read once at construction. A missing id falls back to -1 and a
     * missing copy flag falls back to false, so the pair is opened for editing rather than
     * duplicated.
     */
    init {
        load(savedStateHandle.get<Int>("folderPairId") ?: -1, savedStateHandle.get<Boolean>("isCopy") ?: false)
    }

    /**
     * Returns null when the repository has no pair for the id. For a copy, the pair and each
     * schedule and filter row get id 0, so a schedule row with id 7 appears as 0 and nothing later
     * written back carries the original's ids.
     */
    override fun read(id: Int, asCopy: Boolean): PairDetailsUiState<FolderPair>? {
        val pair = folderPairRepo.getFolderPair(id) ?: return null
        val d = folderPairMapper.toDetails(pair)
        // The original ids are kept unless copying.
        val newId = { old: Int -> if (asCopy) 0 else old }
        // Each schedule interval becomes text for its editing row, so 60 minutes becomes "60". The
        // copied pair also loses its creation date and its pending-sync mark.
        return PairDetailsUiState(
            if (asCopy) pair.copy(id = 0, createdDate = null, hasPendingSync = false) else pair,
            d.schedules.map { ScheduleItem(newId(it.id), "${it.intervalMinutes}", it.requireWifi, it.requireCharging, it.enabled, it.cronExpression) },
            d.syncRules.map { FilterItem.of(newId(it.id), it.type, it.stringValue, it.longValue, it.include) },
        )
    }

    /**
     * Returns the message to show instead of saving, or null when the pair may be saved. The name
     * is checked first, so a pair with a blank name and no folders reports only the missing name,
     * and a name of spaces counts as blank.
     */
    override fun refusal(pair: FolderPair) = when {
        pair.name.isBlank() -> MR.strings.errorNameMissing
        pair.account == null || pair.localFolder.isBlank() || pair.remoteFolder.isBlank() -> MR.strings.errorFolderMissing
        else -> null
    }

    /**
     * Returns the id of the stored pair. For a new pair or a copy, this is the id the repository
     * assigned.
     */
    override fun write(s: PairDetailsUiState<FolderPair>, pair: FolderPair): Int {
        // The name is trimmed only here and not while typing. An existing creation date is kept,
        // and the current time is used only when none is set.
        val saved = folderPairRepo.upsertFolderPair(pair.copy(name = pair.name.trim(), createdDate = pair.createdDate ?: Date()))
        val id = saved.id
        // The edited schedule rows are compared with the stored rows of the saved id. Building the
        // rows with the saved id, and not the edited pair's id, attaches a copy's rows to the new
        // pair.
        saveRows(folderPairRepo.getSchedules(id), s.schedules.map {
            Schedule(it.id, id, it.enabled, it.minutes, it.cron, it.requireWifi, it.requireCharging)
        }, { it.id }, { folderPairRepo.upsertSchedule(it) }, folderPairRepo::deleteSchedule)
        // Filters are handled the same way as schedules, but against the sync rule repository.
        saveRows(syncRuleRepo.getSyncRules(id), s.filters.map {
            SyncRule(it.id, id, it.type, it.stringValue, it.longValue, it.include)
        }, { it.id }, { syncRuleRepo.upsertSyncRule(it) }, syncRuleRepo::deleteSyncRule)
        // Monitoring uses the local folder, and it starts only when the saved pair has instant
        // sync on.
        if (saved.instantSync) appStartupTasks.startMonitoringDirectory(saved.localFolder, saved.toFolderPairInfo())
        syncManager.onUiActive()
        AppLogger.i(logTag(this), "Folder pair $id saved")
        return id
    }

    /**
     * The running sync is cancelled first. The webhooks stored under the pair's id are removed
     * next, and then the pair itself.
     */
    override fun remove(pair: FolderPair) {
        syncManager.cancelSync(pair.toFolderPairInfo())
        webhookRepo.deleteWebhooks(pair.id)
        folderPairRepo.deleteFolderPair(pair)
    }
}

/** Details of a v1 folder pair: its folders, direction and options. */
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
) = PairDetailsColumn(viewModel, onNavigateBack, gotoSyncStatus, gotoSyncQueue, gotoSyncLogs, gotoCopy) { pair, _ ->
    val edit = viewModel::edit
    // Each keystroke replaces the whole pair with a copy carrying the new name, and trimming waits
    // for write.
    OutlinedTextField(pair.name, { edit(pair.copy(name = it)) }, label = { Text(stringResource(MR.strings.name)) }, singleLine = true)
    // The local side has no account preset. A folder picked on any account type other than local
    // storage is dropped without an edit.
    FolderSide(stringResource(MR.strings.localFolder), null, pair.localFolder, fileSelectorViewModel) { a, p ->
        if (a.type == CloudClientType.LocalStorage) edit(pair.copy(localFolder = p))
    }
    // Picking a remote folder replaces the account and the path together, so they cannot point at
    // different accounts.
    FolderSide(stringResource(MR.strings.remoteFolder), pair.account, pair.remoteFolder, fileSelectorViewModel) { a, p ->
        edit(pair.copy(account = a, remoteFolder = p))
    }
    // The options are built from SyncType.entries, so the chosen index maps straight back into the
    // same list.
    Picker("${stringResource(MR.strings.direction)}: ${pair.syncType.name}", SyncType.entries.map { it.name }) {
        edit(pair.copy(syncType = SyncType.entries[it]))
    }
    CheckRow(stringResource(MR.strings.enabled), pair.isEnabled) { edit(pair.copy(isEnabled = it)) }
    CheckRow(stringResource(MR.strings.syncDeletions), pair.syncDeletions) { edit(pair.copy(syncDeletions = it)) }
    CheckRow(stringResource(MR.strings.syncSubFolders), pair.syncSubFolders) { edit(pair.copy(syncSubFolders = it)) }
    CheckRow(stringResource(MR.strings.instantSync), pair.instantSync) { edit(pair.copy(instantSync = it)) }
}
