/*
 * Shows the automation events from the view model's state, asking it to reload once when the
 * screen is first composed. Each event lists its name, schedule, conditions and actions, and has a
 * button that opens its own log, while the top button passes null to open the logs without
 * choosing an event.
 */
package dk.ixmerex.foldersync.automation

import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.foldersync.lib.localization.MR

/** The automation events, each with its schedule, conditions and actions and a link to its log. */
@Composable
fun AutomationScreen(viewModel: AutomationViewModel, navigateBack: () -> Unit, navigateToEvent: (Int?) -> Unit) {
    val state by viewModel.state.kmpCollectAsState()
    LaunchedEffect(Unit) { viewModel.refresh() }
    ScreenColumn(stringResource(MR.strings.automation), navigateBack) {
        TextButton({ navigateToEvent(null) }) { Text(stringResource(MR.strings.automationLogs)) }
        // The empty message waits for loading to end, since the initial state is loading with no
        // events.
        if (!state.loading && state.events.isEmpty()) Text(stringResource(MR.strings.automationEmpty))
        state.events.forEach { (event, conditions, actions) ->
            val off = if (event.enabled) "" else " (${stringResource(MR.strings.disabled)})"
            // An event without conditions or actions shows "-" on that line rather than an empty
            // label.
            val details = listOf(
                "${stringResource(MR.strings.schedule)}: ${event.cronExpression}",
                "${stringResource(MR.strings.conditions)}: ${conditions.joinToString().ifEmpty { "-" }}",
                "${stringResource(MR.strings.actions)}: ${actions.joinToString().ifEmpty { "-" }}",
            )
            ListItem(
                { Text(event.name + off) },
                supportingContent = { Text(details.joinToString("\n")) },
                trailingContent = { TextButton({ navigateToEvent(event.id) }) { Text(stringResource(MR.strings.showLog)) } },
            )
        }
    }
}
