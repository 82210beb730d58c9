/*
 * The log list of AutomationLogListViewModel is shown here: the model's state is collected, and
 * each log becomes one list item headed by its event name and status.
 */
package dk.ixmerex.foldersync.automation

import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.android.foldersync.ui.synclog.shortText
import dk.ixmerex.foldersync.lib.localization.MR

/** The automation runs: event, start time, outcome and message. */
@Composable
fun AutomationLogListScreen(viewModel: AutomationLogListViewModel, navigateBack: () -> Unit) {
    val state by viewModel.state.kmpCollectAsState()
    // The generic title shows while state.title is null: before loading finishes, or when the
    // event id has no name, as with -1 for all events.
    ScreenColumn(state.title ?: stringResource(MR.strings.automationLogs), navigateBack) {
        // The initial state holds no logs, so this text also shows until the first load completes.
        if (state.logs.isEmpty()) Text(stringResource(MR.strings.automationLogsEmpty))
        // listOfNotNull drops a null message, so only the start time line is left.
        state.logs.forEach { (eventName, log) ->
            ListItem(
                headlineContent = { Text("$eventName: ${log.status}") },
                supportingContent = { Text(listOfNotNull(log.startTime.shortText(), log.message).joinToString("\n")) },
            )
        }
    }
}
