/*
 * Lists the settings and information pages as links, under a title made of the program's name and
 * version read from the view model's state.
 */
package dk.ixmerex.android.foldersync.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.ui.folderpairs.Links
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.foldersync.lib.localization.MR

/** The program's version, with links to the settings and the other information pages. */
@Composable
fun AboutScreen(
    viewModel: AboutViewModel,
    onNavigateToSettings: () -> Unit,
    onNavigateToPermissions: () -> Unit,
    onNavigateToLicensing: () -> Unit,
    onNavigateToPrivacyPolicy: () -> Unit,
    onNavigateToAutomation: () -> Unit,
    onNavigateToLicenses: () -> Unit,
    onNavigateToDebug: () -> Unit,
    onNavigateToDemoMode: () -> Unit,
) {
    val state by viewModel.state.kmpCollectAsState()
    // The title is the plain name and version, not a string resource, and null is passed where the
    // other screens pass their back action.
    ScreenColumn("${state.appName} ${state.appVersion}", null) {
        // Each pair is a label and the callback its link runs; the links appear in this order.
        Links(
            stringResource(MR.strings.settings) to onNavigateToSettings,
            stringResource(MR.strings.permissions) to onNavigateToPermissions,
            stringResource(MR.strings.licensing) to onNavigateToLicensing,
            stringResource(MR.strings.privacyPolicy) to onNavigateToPrivacyPolicy,
            stringResource(MR.strings.automation) to onNavigateToAutomation,
            stringResource(MR.strings.openSourceLicenses) to onNavigateToLicenses,
            stringResource(MR.strings.debug) to onNavigateToDebug,
            stringResource(MR.strings.demoMode) to onNavigateToDemoMode,
        )
    }
}
