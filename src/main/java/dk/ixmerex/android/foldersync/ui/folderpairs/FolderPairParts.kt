package dk.ixmerex.android.foldersync.ui.folderpairs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.compose.widgets.FolderSyncTopBar
import dk.ixmerex.android.foldersync.fileselector.FileSelectorDialog
import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.WebhookV2
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairIdentifier
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.enums.SyncFilterType
import dk.ixmerex.foldersync.eventbus.AppEvent
import dk.ixmerex.foldersync.eventbus.EventBus
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.sync.SyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext

/** One filter (v1 sync rule or v2 filter) as the details screens edit it; size and age filters hold a number. */
data class FilterItem(
    val id: Int = 0,
    val type: SyncFilterType = SyncFilterType.FileNameContains,
    val value: String = "",
    val include: Boolean = false,
) {
    private val numeric: Boolean get() = type.name.endsWith("Than")
    val stringValue: String? get() = value.takeUnless { numeric }
    val longValue: Long get() = if (numeric) value.trim().toLong() else 0

    fun isValid(): Boolean = if (numeric) value.trim().toLongOrNull() != null else value.isNotBlank()

    companion object {
        fun of(id: Int, type: SyncFilterType, stringValue: String?, longValue: Long, include: Boolean) =
            FilterItem(id, type, if (type.name.endsWith("Than")) "$longValue" else stringValue.orEmpty(), include)
    }
}

/** One schedule (v1 or v2) as the details screens edit it; [cron] is kept as stored until the interval is edited. */
data class ScheduleItem(
    val id: Int = 0,
    val interval: String = "60",
    val requireWifi: Boolean = false,
    val requireCharging: Boolean = false,
    val enabled: Boolean = true,
    val cron: String? = null,
    val name: String = "",
) {
    /** Minutes between runs; 0 (none) when not a number. */
    val minutes: Int get() = interval.trim().toIntOrNull() ?: 0
}

/** Writes [items] over the stored [old] rows: rows whose id is no longer listed are deleted, the rest upserted. */
internal fun <T> saveRows(old: List<T>, items: List<T>, id: (T) -> Int, upsert: (T) -> Unit, delete: (T) -> Unit) {
    val keep = items.map(id).toSet()
    old.filter { id(it) !in keep }.forEach(delete)
    items.forEach(upsert)
}

/** Whether the engine runs, holds or queues [info] now. */
internal fun SyncManager.statusOf(info: FolderPairInfo): StringResource = when {
    isPaused(info) -> MR.strings.statusPaused
    isRunning(info) -> MR.strings.statusSyncing
    isQueued(info) -> MR.strings.statusQueued
    else -> MR.strings.statusIdle
}

/** Why [this] pair can't be saved (no name, or a side without a folder), or null. */
fun FolderPairV2.refusal(): StringResource? = when {
    name.isBlank() -> MR.strings.errorNameMissing
    leftFolderPath.isBlank() || rightFolderPath.isBlank() -> MR.strings.errorFolderMissing
    else -> null
}

/** A pair (v1 or v2) being edited with its parts; [message] reports the last action or why it was refused. */
data class PairDetailsUiState<P>(
    val folderPair: P? = null,
    val schedules: List<ScheduleItem> = emptyList(),
    val filters: List<FilterItem> = emptyList(),
    val webhooks: List<WebhookV2> = emptyList(),
    val status: StringResource = MR.strings.statusIdle,
    val message: StringResource? = null,
    val deleted: Boolean = false,
)

/** What the v1 and v2 details view models share: the edited state, saving it, and the actions on a stored pair. */
abstract class PairDetailsViewModel<P : Any>(
    protected val syncManager: SyncManager,
    internal val info: (P) -> FolderPairInfo,
    private val eventBus: () -> EventBus = { GlobalContext.get().get() },
) : ViewModel() {
    protected val _state = MutableStateFlow(PairDetailsUiState<P>())
    val state: StateFlow<PairDetailsUiState<P>> = _state

    init {
        // The status follows the engine (refreshed every 2 s), as the list's does.
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                delay(2000)
                _state.update { s -> s.folderPair?.let { s.copy(status = syncManager.statusOf(info(it))) } ?: s }
            }
        }
    }

    /** Pair [id] with its parts (ids 0 when [asCopy], so saving makes a new pair); null when missing. */
    protected abstract fun read(id: Int, asCopy: Boolean): PairDetailsUiState<P>?

    protected abstract fun refusal(pair: P): StringResource?

    /** Stores the pair and its parts of [s]; returns the pair's id. */
    protected abstract fun write(s: PairDetailsUiState<P>, pair: P): Int

    protected abstract fun remove(pair: P)

    protected fun load(id: Int, asCopy: Boolean, message: StringResource? = null) = viewModelScope.launch(Dispatchers.IO) {
        _state.value = read(id, asCopy)?.let { it.copy(status = syncManager.statusOf(info(it.folderPair!!)), message = message) }
            ?: PairDetailsUiState(message = MR.strings.errorFolderPairMissing)
    }

    protected fun say(message: StringResource) = _state.update { it.copy(message = message) }

    fun edit(folderPair: P) = _state.update { it.copy(folderPair = folderPair, message = null) }

    fun setSchedules(items: List<ScheduleItem>) = _state.update { it.copy(schedules = items) }

    fun setFilters(items: List<FilterItem>) = _state.update { it.copy(filters = items) }

    /** Saves the pair; a missing name or folder, or a filter without a value, is refused. */
    fun save() {
        val s = state.value
        val pair = s.folderPair ?: return
        (refusal(pair) ?: MR.strings.errorFilterValue.takeUnless { s.filters.all { it.isValid() } })?.let { return say(it) }
        viewModelScope.launch(Dispatchers.IO) { load(write(s, pair), false, MR.strings.saved) }
    }

    fun delete() = stored { pair ->
        remove(pair)
        eventBus().post(AppEvent.FolderPairDeleted(info(pair).toFolderPairIdentifier())) // its schedule and upcoming run end
        _state.update { it.copy(deleted = true) }
    }

    fun syncNow() = stored { pair ->
        syncManager.syncNow(info(pair))
        _state.update { it.copy(status = syncManager.statusOf(info(pair)), message = MR.strings.syncStarted) }
    }

    /** Runs [block] on the pair if it is stored (the engine reads it by id); an unsaved one must be saved first. */
    protected fun stored(block: (P) -> Unit) {
        val pair = state.value.folderPair ?: return
        if (info(pair).id == 0) return say(MR.strings.errorSaveFirst)
        viewModelScope.launch(Dispatchers.IO) { block(pair) }
    }
}

/** The details screen of either version: actions ([extra] after sync now), status, [fields], schedules, filters. */
@Composable
fun <P : Any> PairDetailsColumn(
    vm: PairDetailsViewModel<P>,
    onNavigateBack: () -> Unit,
    gotoSyncStatus: () -> Unit,
    gotoSyncQueue: () -> Unit,
    gotoSyncLogs: (Int) -> Unit,
    gotoCopy: (Int) -> Unit,
    vararg extra: Pair<String, () -> Any?>,
    fields: @Composable (P, PairDetailsUiState<P>) -> Unit,
) {
    val state by vm.state.kmpCollectAsState()
    LaunchedEffect(state.deleted) { if (state.deleted) onNavigateBack() }
    val pair = state.folderPair
    val info = pair?.let(vm.info)
    ScreenColumn(info?.name ?: stringResource(MR.strings.folderPair), onNavigateBack) {
        state.message?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.primary) }
        if (pair == null || info == null) return@ScreenColumn
        Links(
            stringResource(MR.strings.save) to vm::save,
            stringResource(MR.strings.syncNow) to vm::syncNow,
            *extra,
            stringResource(MR.strings.copy) to { gotoCopy(info.id) },
            stringResource(MR.strings.delete) to vm::delete,
            stringResource(MR.strings.syncLogs) to { gotoSyncLogs(info.id) },
            stringResource(MR.strings.syncStatus) to gotoSyncStatus,
            stringResource(MR.strings.syncQueue) to gotoSyncQueue,
        )
        Text(stringResource(state.status))
        fields(pair, state)
        RowsEditor(MR.strings.schedules, MR.strings.addSchedule, state.schedules, vm::setSchedules, { ScheduleItem() }) { s, set ->
            OutlinedTextField(
                s.cron ?: s.interval,
                { set(s.copy(interval = it, cron = null)) },
                Modifier.width(160.dp),
                label = { Text(stringResource(MR.strings.intervalMinutes)) },
                singleLine = true,
            )
            CheckRow(stringResource(MR.strings.enabled), s.enabled) { set(s.copy(enabled = it)) }
            CheckRow(stringResource(MR.strings.requireWifi), s.requireWifi) { set(s.copy(requireWifi = it)) }
            CheckRow(stringResource(MR.strings.requireCharging), s.requireCharging) { set(s.copy(requireCharging = it)) }
        }
        RowsEditor(MR.strings.filters, MR.strings.addFilter, state.filters, vm::setFilters, { FilterItem() }) { f, set ->
            Picker(f.type.name, SyncFilterType.entries.map { it.name }) { set(f.copy(type = SyncFilterType.entries[it])) }
            OutlinedTextField(f.value, { set(f.copy(value = it)) }, Modifier.width(200.dp), singleLine = true)
            CheckRow(stringResource(MR.strings.include), f.include) { set(f.copy(include = it)) }
        }
    }
}

/** A titled list edited in place: each [row] (given its item and a setter) with a remove button, and an add button. */
@Composable
fun <T> RowsEditor(
    title: StringResource,
    add: StringResource,
    items: List<T>,
    onChange: (List<T>) -> Unit,
    new: () -> T,
    row: @Composable (T, (T) -> Unit) -> Unit,
) {
    SectionTitle(stringResource(title))
    items.forEachIndexed { i, item ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            row(item) { onChange(items.toMutableList().apply { set(i, it) }) }
            TextButton(onClick = { onChange(items.filterIndexed { j, _ -> j != i }) }) { Text(stringResource(MR.strings.remove)) }
        }
    }
    TextButton(onClick = { onChange(items + new()) }) { Text(stringResource(add)) }
}

/** Name, both sides (each picked with the file selector) and direction of a v2 pair; changes go to [onEdit]. */
@Composable
fun FolderPairV2Fields(pair: FolderPairV2, selector: FileSelectorViewModel, onEdit: (FolderPairV2) -> Unit) {
    OutlinedTextField(pair.name, { onEdit(pair.copy(name = it)) }, label = { Text(stringResource(MR.strings.name)) }, singleLine = true)
    FolderSide(stringResource(MR.strings.leftFolder), pair.left, pair.leftFolderPath, selector) { a, p -> onEdit(pair.copy(left = a, leftFolderPath = p)) }
    FolderSide(stringResource(MR.strings.rightFolder), pair.right, pair.rightFolderPath, selector) { a, p -> onEdit(pair.copy(right = a, rightFolderPath = p)) }
    Picker("${stringResource(MR.strings.direction)}: ${pair.syncDirection.name}", SyncDirection.entries.map { it.name }) {
        onEdit(pair.copy(syncDirection = SyncDirection.entries[it]))
    }
}

/** A side of a pair, [account] and [path], with a button that opens the folder picker there for [onPick]. */
@Composable
fun FolderSide(label: String, account: Account?, path: String, selector: FileSelectorViewModel, onPick: (Account, String) -> Unit) {
    var picking by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label: ${account?.name.orEmpty()} ${path.ifEmpty { "–" }}")
        TextButton(onClick = { selector.open(account, path); picking = true }) { Text(stringResource(MR.strings.chooseFolder)) }
    }
    if (picking) FileSelectorDialog(selector, onDismiss = { picking = false }, onSelect = onPick)
}

/** A screen: the title bar (with back when [onBack] is set), then [content] in a scrolling column. */
@Composable
fun ScreenColumn(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        if (onBack != null) {
            FolderSyncTopBar(title = title, onBack = onBack)
        } else {
            Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(Spacing.horizontalPadding))
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.verticalPadding),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            content = content,
        )
    }
}

/** A row of text buttons, each a label and its action. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Links(vararg links: Pair<String, () -> Any?>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
        links.forEach { (label, action) -> OutlinedButton(onClick = { action() }) { Text(label) } }
    }
}

@Composable
fun SectionTitle(text: String) = Text(text, style = MaterialTheme.typography.titleMedium)

@Composable
fun CheckRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(text)
    }
}

/** A button showing [current] that opens a menu of [options]; picking one calls [onPick] with its index. */
@Composable
fun Picker(current: String, options: List<String>, onPick: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }) { Text(current) }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        options.forEachIndexed { i, o -> DropdownMenuItem(text = { Text(o) }, onClick = { open = false; onPick(i) }) }
    }
}
