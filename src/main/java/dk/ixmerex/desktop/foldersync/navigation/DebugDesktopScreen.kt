/*
 * Renders a debug screen for the desktop app: a top bar with a back action, a heading, four
 * label/value rows and four action buttons stacked in one column. Only the Java path comes from
 * the view model's observed state, while the other displayed values are literals in the
 * composable. Each button passes its click straight to one view model method, and the back arrow
 * calls the caller-supplied onBack. The screen itself keeps no state and does no work beyond
 * layout.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.compose.widgets.ButtonNormal
import dk.ixmerex.android.foldersync.compose.widgets.FolderSyncTopBar
import dk.ixmerex.desktop.foldersync.main.DebugViewModel
import org.joda.time.Instant

@Composable
fun DebugDesktopScreen(
    viewModel: DebugViewModel,
    onBack: () -> Unit
) {
    // Because state is read through the by delegate, each recomposition reads the current value,
    // so a new state emitted by the view model redraws the Java path row.
    val state by viewModel.state.kmpCollectAsState()
    Scaffold(
        topBar = { FolderSyncTopBar(title = "Debug menu", onBack = onBack) }
    ) { paddingValues ->
        Surface {
            // The Scaffold padding is applied before fillMaxSize, so the column starts below the
            // top bar instead of underneath it.
            Column(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.verticalPadding),
                    style = MaterialTheme.typography.headlineSmall,
                    text = "Debug menu",
                )
                // Every row uses the same padding and vertical centring, so labels and values line
                // up from row to row. Both texts here have weight 2f, which splits the row width
                // evenly between label and value.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.verticalPadding),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        modifier = Modifier.weight(2f),
                        style = MaterialTheme.typography.bodyMedium,
                        text = "App version code",
                    )
                    // The version code is a literal and is not read from the view model state.
                    Text(
                        modifier = Modifier.weight(2f),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.labelMedium,
                        text = "16"
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.verticalPadding),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(2f),
                        text = "JAVA"
                    )
                    // This is the only row bound to state. The right-aligned value takes half the
                    // row width, like its label, so a long path wraps within that half.
                    Text(
                        modifier = Modifier.weight(2f),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.labelMedium,
                        text = state.javaPath
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.verticalPadding),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A label weight of 1f against the value's 2f gives the label one third of the
                    // row. For example, 300 dp of usable width becomes 100 dp for the label and
                    // 200 dp for the timestamp.
                    Text(
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                        text = "Build time"
                    )
                    // Joda's Instant prints its value in ISO-8601 form in UTC, so the displayed
                    // time stays the same whatever the machine's time zone.
                    Text(
                        modifier = Modifier.weight(2f),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.labelMedium,
                        // Build timestamp in epoch milliseconds
                        text = Instant.ofEpochMilli(1729004676177L).toString()
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.verticalPadding),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(2f),
                        text = "Sentry enabled"
                    )
                    // checked is fixed at true and enabled is false, so the switch always shows as
                    // on and cannot be toggled. Its empty onCheckedChange therefore never runs
                    // from user input.
                    Switch(
                        checked = true,
                        onCheckedChange = {},
                        enabled = false
                    )
                }
                // Each button calls its view model method directly from onClick with no
                // confirmation step, so a single click triggers the deletion or reset.
                ButtonNormal(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.verticalPadding),
                    text = "Delete folderPairs",
                    onClick = {
                        viewModel.deleteAllFolderPairs()
                    }
                )
                ButtonNormal(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.verticalPadding),
                    text = "Delete accounts",
                    onClick = {
                        viewModel.deleteAllAccounts()
                    }
                )
                // The button is labelled as a dashboard reset, and its click goes to
                // clearDismissedSuggestions.
                ButtonNormal(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.verticalPadding),
                    text = "Reset dashboard",
                    onClick = {
                        viewModel.clearDismissedSuggestions()
                    }
                )
                // The click calls only resetOnboarding, although the label also names changes and
                // tutorial.
                ButtonNormal(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.verticalPadding),
                    text = "Reset onboarding, changes, tutorial",
                    onClick = {
                        viewModel.resetOnboarding()
                    }
                )
            }
        }
    }
}
