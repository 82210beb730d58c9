/*
 * Shows the onboarding welcome page. It collects the view model's state to put the app name into
 * the title. Its single button first has the view model record the start, then hands navigation to
 * the caller.
 */
package dk.ixmerex.android.foldersync.ui.welcome

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.compose.widgets.ButtonNormal
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.foldersync.lib.localization.MR

/** The first page of the onboarding wizard; "get started" moves on to the privacy policy. */
@Composable
fun WelcomeScreen(viewModel: WelcomeViewModel, onNavigateToWizard: () -> Unit) {
    // The title follows the state, so it shows whatever app name the view model currently holds.
    val state by viewModel.state.kmpCollectAsState()
    ScreenColumn(stringResource(MR.strings.welcomeTitle, state.appName), null) {
        Text(stringResource(MR.strings.welcomeText))
        ButtonNormal(Modifier, stringResource(MR.strings.welcomeStart)) {
            viewModel.start()
            onNavigateToWizard()
        }
    }
}
