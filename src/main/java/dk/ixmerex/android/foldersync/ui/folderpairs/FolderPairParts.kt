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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.android.foldersync.compose.widgets.FolderSyncTopBar
import dk.ixmerex.android.foldersync.fileselector.FileSelectorDialog
import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.domain.mappers.FolderPairSyncState
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.enums.SyncFilterType
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.sync.SyncManager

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
    isPaused(info) -> FolderPairSyncState.Paused
    isRunning(info) -> FolderPairSyncState.Running
    isQueued(info) -> FolderPairSyncState.Queued
    else -> FolderPairSyncState.Idle
}.text()

internal fun FolderPairSyncState.text(): StringResource = when (this) {
    FolderPairSyncState.Paused -> MR.strings.statusPaused
    FolderPairSyncState.Running -> MR.strings.statusSyncing
    FolderPairSyncState.Queued -> MR.strings.statusQueued
    FolderPairSyncState.Idle -> MR.strings.statusIdle
}

/** "folder ↔ account: folder", so a pair's ends show at a glance in lists. */
fun FolderPairInfo.describe(): String = when (this) {
    is FolderPairInfo.V1 -> folderPair.run { "$localFolder ↔ ${account?.name}: $remoteFolder" }
    is FolderPairInfo.V2 -> folderPair.run { "${left.name}: $leftFolderPath ↔ ${right.name}: $rightFolderPath" }
}

/**
 * A side of a pair: its [account] and [path], and a button that opens the folder picker there; the picked account
 * and folder go to [onPick].
 */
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

internal fun <T> List<T>.replaced(i: Int, item: T): List<T> = toMutableList().also { it[i] = item }

internal fun <T> List<T>.removed(i: Int): List<T> = filterIndexed { j, _ -> j != i }

/** The filters of a pair: type, value, include or exclude; rows added and removed in place. */
@Composable
fun FiltersEditor(filters: List<FilterItem>, onChange: (List<FilterItem>) -> Unit) {
    SectionTitle(stringResource(MR.strings.filters))
    filters.forEachIndexed { i, f ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Picker(f.type.name, SyncFilterType.entries.map { it.name }) { onChange(filters.replaced(i, f.copy(type = SyncFilterType.entries[it]))) }
            OutlinedTextField(f.value, { onChange(filters.replaced(i, f.copy(value = it))) }, Modifier.width(200.dp), singleLine = true)
            CheckRow(stringResource(MR.strings.include), f.include) { onChange(filters.replaced(i, f.copy(include = it))) }
            TextButton(onClick = { onChange(filters.removed(i)) }) { Text(stringResource(MR.strings.remove)) }
        }
    }
    TextButton(onClick = { onChange(filters + FilterItem()) }) { Text(stringResource(MR.strings.addFilter)) }
}

/** The schedules of a pair: interval in minutes and the conditions (Wi-Fi, charging). */
@Composable
fun SchedulesEditor(schedules: List<ScheduleItem>, onChange: (List<ScheduleItem>) -> Unit) {
    SectionTitle(stringResource(MR.strings.schedules))
    schedules.forEachIndexed { i, s ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                s.cron ?: s.interval,
                { onChange(schedules.replaced(i, s.copy(interval = it, cron = null))) },
                Modifier.width(160.dp),
                label = { Text(stringResource(MR.strings.intervalMinutes)) },
                singleLine = true,
            )
            CheckRow(stringResource(MR.strings.enabled), s.enabled) { onChange(schedules.replaced(i, s.copy(enabled = it))) }
            CheckRow(stringResource(MR.strings.requireWifi), s.requireWifi) { onChange(schedules.replaced(i, s.copy(requireWifi = it))) }
            CheckRow(stringResource(MR.strings.requireCharging), s.requireCharging) { onChange(schedules.replaced(i, s.copy(requireCharging = it))) }
            TextButton(onClick = { onChange(schedules.removed(i)) }) { Text(stringResource(MR.strings.remove)) }
        }
    }
    TextButton(onClick = { onChange(schedules + ScheduleItem()) }) { Text(stringResource(MR.strings.addSchedule)) }
}
