/*
 * Renders the privacy policy with its two reporting choices, each bound to the view model, which
 * stores the choice and shows the stored value back.
 */
package dk.ixmerex.android.foldersync.ui.privacy

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.compose.widgets.ButtonNormal
import dk.ixmerex.android.foldersync.ui.folderpairs.CheckRow
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.foldersync.lib.localization.MR

/** Shows the privacy policy; in the wizard, accepting goes on to licensing, else home. */
@Composable
fun PrivacyPolicyScreen(
    viewModel: PrivacyPolicyViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToWizard: () -> Unit,
    onConfirmed: () -> Unit,
) {
    val state by viewModel.state.kmpCollectAsState()
    ScreenColumn(stringResource(MR.strings.privacyPolicy), onNavigateBack) {
        Text(stringResource(MR.strings.privacyPolicyText))
        // The box shows the stored value from state, so it only changes after the view model has
        // written the choice and read it back.
        CheckRow(stringResource(MR.strings.sendAnalytics), state.sendAnalytics, viewModel::setSendAnalytics)
        CheckRow(stringResource(MR.strings.sendErrorReports), state.sendErrorReports, viewModel::setSendErrorReports)
        ButtonNormal(Modifier, stringResource(MR.strings.privacyAccept)) {
            // The destination is chosen at click time from showInWizard; accept runs it after
            // storing what it needs to.
            viewModel.accept(if (state.showInWizard) onNavigateToWizard else onConfirmed)
        }
    }
}
