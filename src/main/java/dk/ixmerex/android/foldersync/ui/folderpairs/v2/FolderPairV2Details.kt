/*
 * Shows and edits one v2 folder pair together with its schedules, filters and webhooks, and can
 * start an analyze run for it. The view model does no storage work itself. It goes through
 * FolderPairV2State: load gives a FolderPairV2Details, which read turns into the shared UI state,
 * and write rebuilds a FolderPairV2Details from the edited state and hands it to save.
 * FolderPairV2UseCaseImpl implements that state over the v2 repositories. It stores the pair
 * first, then resets synced-file records when the pair's sides changed, and then writes the child
 * rows under the saved id. Webhook edits stay in the UI state until the next write.
 */
package dk.ixmerex.android.foldersync.ui.folderpairs.v2

import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.CheckRow
import dk.ixmerex.android.foldersync.ui.folderpairs.FilterItem
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairV2Fields
import dk.ixmerex.android.foldersync.ui.folderpairs.PairDetailsColumn
import dk.ixmerex.android.foldersync.ui.folderpairs.PairDetailsUiState
import dk.ixmerex.android.foldersync.ui.folderpairs.PairDetailsViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.Picker
import dk.ixmerex.android.foldersync.ui.folderpairs.RowsEditor
import dk.ixmerex.android.foldersync.ui.folderpairs.ScheduleItem
import dk.ixmerex.android.foldersync.ui.folderpairs.refusal
import dk.ixmerex.android.foldersync.ui.folderpairs.saveRows
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.v2.FilterV2
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2
import dk.ixmerex.foldersync.database.model.v2.WebhookV2
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.v2.FolderPairV2Repository
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo
import dk.ixmerex.foldersync.database.repo.v2.WebhooksRepo
import dk.ixmerex.foldersync.database.repo.v2.SyncStateRepo
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import dk.ixmerex.foldersync.domain.mappers.FolderPairMapper
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.AppStartupTasks
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.foldersync.tasks.TaskRunner
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.util.Date
import kotlinx.coroutines.flow.update

/** Details of v2 pair `folderPairId` (or a copy with `isCopy`), with its webhooks and an analyze run. */
class FolderPairV2DetailsViewModel(
    savedStateHandle: SavedStateHandle,
    private val folderPairV2State: FolderPairV2State,
    syncManager: SyncManager,
    folderPairRepo: FolderPairV2Repository,
    accountService: AccountService3,
    settingsService: SettingsService,
    preferenceManager: PreferenceManager,
) : PairDetailsViewModel<FolderPairV2>(syncManager, FolderPairV2::toFolderPairInfo) {
    init {
        load(savedStateHandle.get<Int>("folderPairId") ?: -1, savedStateHandle.get<Boolean>("isCopy") ?: false)
    }

    /**
     * A missing pair gives null. For copies, the ids have already been zeroed by
     * FolderPairV2State.load. Schedule intervals become text for editing, and each schedule keeps
     * its name.
     */
    override fun read(id: Int, asCopy: Boolean) = folderPairV2State.load(id, asCopy)?.let { d ->
        PairDetailsUiState(
            d.folderPair,
            d.schedules.map { ScheduleItem(it.id, "${it.intervalMinutes}", it.requireWifi, it.requireCharging, it.enabled, it.cronExpression, it.name) },
            d.filters.map { FilterItem.of(it.id, it.type, it.stringValue, it.longValue, it.include) },
            d.webhooks,
        )
    }

    override fun refusal(pair: FolderPairV2) = pair.refusal()

    /**
     * The rows are built with pair.id, which is 0 for a new or copied pair. save replaces each
     * row's folderPairId with the stored pair's id, so this value is overwritten. The name is
     * trimmed here, not while typing.
     */
    override fun write(s: PairDetailsUiState<FolderPairV2>, pair: FolderPairV2) = folderPairV2State.save(
        FolderPairV2Details(
            pair.copy(name = pair.name.trim()),
            s.schedules.map { ScheduleV2(it.id, pair.id, it.name, it.enabled, it.minutes, it.cron, it.requireWifi, it.requireCharging) },
            s.filters.map { FilterV2(it.id, pair.id, it.type, it.stringValue, it.longValue, it.include) },
            s.webhooks,
        ),
    ).id

    override fun remove(pair: FolderPairV2) = folderPairV2State.delete(pair)

    /**
     * Replaces the whole webhook list in the UI state. Nothing is stored until write runs.
     */
    fun setWebhooks(items: List<WebhookV2>) = _state.update { it.copy(webhooks = items) }

    /**
     * Starts an analyze run for the pair and then shows the started message. The task id returned
     * by FolderPairV2State.analyze is discarded.
     */
    fun analyze() = stored { pair ->
        folderPairV2State.analyze(pair)
        say(MR.strings.analyzeStarted)
    }
}

/** Details of a v2 folder pair: its sides, direction, options and webhooks; analyze. */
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
) = PairDetailsColumn(
    viewModel, onNavigateBack, gotoSyncStatus, gotoSyncQueue, gotoSyncLogs, gotoCopy,
    stringResource(MR.strings.analyze) to viewModel::analyze,
    stringResource(MR.strings.addAccountOfType, CloudClientType.Dropbox.name) to { onAddAccount(CloudClientType.Dropbox) },
) { pair, state ->
    val edit = viewModel::edit
    FolderPairV2Fields(pair, fileSelectorViewModel, edit)
    CheckRow(stringResource(MR.strings.enabled), pair.isEnabled) { edit(pair.copy(isEnabled = it)) }
    CheckRow(stringResource(MR.strings.syncDeletions), pair.syncDeletions) { edit(pair.copy(syncDeletions = it)) }
    // The instant-sync label is bound to the pair's syncOnChanges flag.
    CheckRow(stringResource(MR.strings.instantSync), pair.syncOnChanges) { edit(pair.copy(syncOnChanges = it)) }
    // Each webhook row edits a copy and passes it to set. New rows start from WebhookV2's
    // defaults.
    RowsEditor(MR.strings.webhooks, MR.strings.addWebhook, state.webhooks, viewModel::setWebhooks, { WebhookV2() }) { w, set ->
        OutlinedTextField(w.name, { set(w.copy(name = it)) }, Modifier.width(140.dp), label = { Text(stringResource(MR.strings.name)) })
        OutlinedTextField(w.url, { set(w.copy(url = it)) }, Modifier.width(260.dp), label = { Text("URL") })
        // The current method is shown as the picker title even when it is not in METHODS. The
        // chosen index is read back from METHODS.
        Picker(w.method, METHODS) { set(w.copy(method = METHODS[it])) }
    }
}

/**
 * The order matters, because the picker returns an index into this list.
 */
private val METHODS = listOf("GET", "POST", "PUT")

/** A v2 pair with everything its details screen edits. */
data class FolderPairV2Details(
    val folderPair: FolderPairV2,
    val schedules: List<ScheduleV2>,
    val filters: List<FilterV2>,
    val webhooks: List<WebhookV2>,
)

/** Reading, saving, deleting and analyzing v2 folder pairs for the details screen. Blocking. */
interface FolderPairV2State {
    /** Pair [id] with its parts; with [asCopy] all ids are 0, so saving makes a new pair. Null when missing. */
    fun load(id: Int, asCopy: Boolean): FolderPairV2Details?

    /** Saves the pair and its parts (parts no longer listed are deleted); returns the saved pair. */
    fun save(details: FolderPairV2Details): FolderPairV2

    fun delete(folderPair: FolderPairV2)

    /** Starts an analyze (dry) run; returns its task id. */
    fun analyze(folderPair: FolderPairV2): Int
}

/** [FolderPairV2State] over the v2 stores; a pair saved with other folders loses its synced-file state. */
class FolderPairV2UseCaseImpl(
    private val folderPairRepoV2: FolderPairRepository,
    accountRepository: AccountRepository,
    private val syncStateRepo: SyncStateRepo,
    syncLogsRepo: SyncLogsRepo,
    private val webhooksRepo: WebhooksRepo,
    private val syncManager: SyncManager,
    folderPairMapper: FolderPairMapper,
    accountMapper: AccountMapper,
    preferenceManager: PreferenceManager,
    private val taskRunner: TaskRunner,
    private val appStartupTasks: AppStartupTasks,
) : FolderPairV2State {

    /**
     * Returns null when no pair is stored under the id. The schedules, filters and webhooks are
     * always read by the original id, and only their ids are zeroed for a copy.
     */
    override fun load(id: Int, asCopy: Boolean): FolderPairV2Details? {
        val pair = folderPairRepoV2.getFolderPair(id) ?: return null
        val newId = { old: Int -> if (asCopy) 0 else old }
        return FolderPairV2Details(
            if (asCopy) pair.copy(id = 0, createdDate = null, hasPendingSync = false, instantSyncScheduleId = null) else pair,
            folderPairRepoV2.getSchedules(id).map { it.copy(id = newId(it.id)) },
            folderPairRepoV2.getFilters(id).map { it.copy(id = newId(it.id)) },
            webhooksRepo.getWebhooks(id).map { it.copy(id = newId(it.id)) },
        )
    }

    /**
     * The old pair is read before the upsert so the comparison below sees the values stored before
     * this save.
     */
    override fun save(details: FolderPairV2Details): FolderPairV2 {
        val old = folderPairRepoV2.getFolderPair(details.folderPair.id)
        // A creation date is set only when the pair has none.
        val pair = folderPairRepoV2.upsertFolderPair(details.folderPair.copy(createdDate = details.folderPair.createdDate ?: Date()))
        val id = pair.id
        // The synced-file records are cleared only when a stored pair existed and either account
        // id or either folder path changed. For example, moving rightFolderPath from /a to /b
        // clears them, while renaming the pair does not.
        if (old != null && (old.left.id != pair.left.id || old.right.id != pair.right.id ||
                old.leftFolderPath != pair.leftFolderPath || old.rightFolderPath != pair.rightFolderPath)
        ) {
            syncStateRepo.deleteSyncedFiles(id)
        }
        // Every row is re-linked to the saved id before it is compared with what is stored under
        // that id. Webhooks are handled the same way through their own repository.
        saveRows(folderPairRepoV2.getSchedules(id), details.schedules.map { it.copy(folderPairId = id) }, { it.id },
            { folderPairRepoV2.upsertSchedule(it) }, folderPairRepoV2::deleteSchedule)
        saveRows(folderPairRepoV2.getFilters(id), details.filters.map { it.copy(folderPairId = id) }, { it.id },
            { folderPairRepoV2.upsertFilter(it) }, folderPairRepoV2::deleteFilter)
        saveRows(webhooksRepo.getWebhooks(id), details.webhooks.map { it.copy(folderPairId = id) }, { it.id },
            { webhooksRepo.upsertWebhook(it) }, webhooksRepo::deleteWebhook)
        // Monitoring starts on the pair's local path, and only when the pair reports instant sync
        // as enabled.
        if (pair.isInstantSyncEnabled()) appStartupTasks.startMonitoringDirectory(pair.localPath, pair.toFolderPairInfo())
        syncManager.onUiActive()
        AppLogger.i(logTag(this), "Folder pair $id saved")
        return pair
    }

    /**
     * The running sync is cancelled before the pair row is deleted.
     */
    override fun delete(folderPair: FolderPairV2) {
        syncManager.cancelSync(folderPair.toFolderPairInfo())
        folderPairRepoV2.deleteFolderPair(folderPair)
        AppLogger.i(logTag(this), "Folder pair ${folderPair.id} deleted")
    }

    override fun analyze(folderPair: FolderPairV2): Int = taskRunner.runAnalyzeTask(folderPair.toFolderPairInfo())
}
