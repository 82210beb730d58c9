package dk.ixmerex.foldersync.automation

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.foldersync.lib.localization.MR

/** The automation events, each with its schedule, conditions and actions and a link to its log. */
@Composable
fun AutomationScreen(viewModel: AutomationViewModel, navigateBack: () -> Unit, navigateToEvent: (Int?) -> Unit) {
    val state by viewModel.state.kmpCollectAsState()
    LaunchedEffect(Unit) { viewModel.refresh() }
    ScreenColumn(stringResource(MR.strings.automation), navigateBack) {
        if (!state.loading && state.events.isEmpty()) Text(stringResource(MR.strings.automationEmpty))
        state.events.forEach { event ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(Spacing.horizontalPadding)) {
                    val off = if (event.enabled) "" else " (${stringResource(MR.strings.disabled)})"
                    Text(event.name + off, style = MaterialTheme.typography.titleMedium)
                    Text("${stringResource(MR.strings.schedule)}: ${event.schedule}")
                    Text("${stringResource(MR.strings.conditions)}: ${event.conditions.joinToString().ifEmpty { "-" }}")
                    Text("${stringResource(MR.strings.actions)}: ${event.actions.joinToString().ifEmpty { "-" }}")
                    TextButton({ navigateToEvent(event.id) }) { Text(stringResource(MR.strings.showLog)) }
                }
            }
        }
    }
}
