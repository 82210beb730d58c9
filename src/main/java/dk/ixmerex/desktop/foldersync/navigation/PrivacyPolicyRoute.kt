package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.a.d
import androidx.compose.runtime.Composable
import androidx.e.A
import androidx.e.g_2
import androidx.e.r
import androidx.e.t
import dk.ixmerex.android.foldersync.ui.privacy.PrivacyPolicyScreen
import dk.ixmerex.android.foldersync.ui.privacy.PrivacyPolicyViewModel
import org.koin.compose.viewmodel.koinViewModel

internal class PrivacyPolicyRoute(private val navController: r) {

    // Content of the privacy policy destination; scope and back stack entry are not used
    @Composable
    fun Content(contentScope: d, backStackEntry: g_2) {
        val viewModel = koinViewModel<PrivacyPolicyViewModel>()
        PrivacyPolicyScreen(
            viewModel = viewModel,
            onNavigateBack = { navigateBack() },
            onNavigateToWizard = { navigateToWizard() },
            onConfirmed = { openWithConfirm() },
        )
    }

    private fun navigateBack() = navController.f()
    /**
     * The wizard moves on to Licensing with the same show_in_wizard=true query that WelcomeRoute
     * used to open this screen.
     */
    private fun navigateToWizard() = navController.a(Route.Licensing.instance.route + "?show_in_wizard=true")
    private fun confirmResult(confirmation: A) = confirmation.a(true)
    private fun listenForConfirm(resultOwner: t) = resultOwner.a(Route.Changelog.instance.route) { confirmResult(it) }
    /**
     * Opens HomeRoot but listens on the Changelog route, unlike PermissionsRoute, which listens on
     * Welcome. The callback always passes true.
     */
    private fun openWithConfirm() = navController.a(Route.HomeRoot.instance.route) { listenForConfirm(it) }
}
