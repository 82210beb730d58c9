package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder
import dk.ixmerex.android.foldersync.ui.privacy.PrivacyPolicyScreen
import dk.ixmerex.android.foldersync.ui.privacy.PrivacyPolicyViewModel
import org.koin.compose.viewmodel.koinViewModel

internal class PrivacyPolicyRoute(private val navController: NavHostController) {

    // Content of the privacy policy destination; scope and back stack entry are not used
    @Composable
    fun Content(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = koinViewModel<PrivacyPolicyViewModel>()
        PrivacyPolicyScreen(
            viewModel = viewModel,
            onNavigateBack = { navigateBack() },
            onNavigateToWizard = { navigateToWizard() },
            onConfirmed = { openHomeRoot() },
        )
    }

    private fun navigateBack() = navController.popBackStack()
    /**
     * The wizard moves on to Licensing with the same show_in_wizard=true query that WelcomeRoute
     * used to open this screen.
     */
    private fun navigateToWizard() = navController.navigate(Route.Licensing.route + "?show_in_wizard=true")
    private fun setInclusive(popUpTo: PopUpToBuilder) { popUpTo.inclusive = true }
    private fun popUpToChangelog(options: NavOptionsBuilder) = options.popUpTo(Route.Changelog.route) { setInclusive(this) }
    /**
     * Opens HomeRoot but pops up to the Changelog route, unlike PermissionsRoute, which pops up to
     * Welcome. The popUpTo is always inclusive.
     */
    private fun openHomeRoot() = navController.navigate(Route.HomeRoot.route) { popUpToChangelog(this) }
}
