/*
 * Shows this version's changes; continue hands navigation to the view model, which first records
 * the changes as seen.
 */
package dk.ixmerex.android.foldersync.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.compose.widgets.ButtonNormal
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.foldersync.lib.localization.MR

/** What is new in this version; "continue" goes home and the changes are not shown again. */
@Composable
fun ChangelogScreen(viewModel: ChangelogViewModel, onNavigateToHome: () -> Unit) {
    val state by viewModel.state.kmpCollectAsState()
    // The title string takes the app version as its format argument.
    ScreenColumn(stringResource(MR.strings.changelogTitle, state.appVersion), null) {
        Text(stringResource(MR.strings.changelogText))
        // Navigation home happens only after confirm has stored the changes version, and it runs
        // on the main thread.
        ButtonNormal(Modifier, stringResource(MR.strings.continueText)) { viewModel.confirm(onNavigateToHome) }
    }
}
