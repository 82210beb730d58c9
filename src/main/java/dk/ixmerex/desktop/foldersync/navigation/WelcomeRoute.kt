/*
 * Shows the welcome screen with a Koin-supplied view model and, when the screen asks for the
 * wizard, opens the privacy policy destination in wizard mode.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dk.ixmerex.android.foldersync.ui.welcome.WelcomeScreen
import dk.ixmerex.android.foldersync.ui.welcome.WelcomeViewModel
import org.koin.compose.viewmodel.koinViewModel

internal class WelcomeRoute(private val navController: NavHostController) {

    // Content of the welcome destination; scope and back stack entry are not used
    @Composable
    fun Content(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = koinViewModel<WelcomeViewModel>()
        WelcomeScreen(
            viewModel = viewModel,
            onNavigateToWizard = { navigateToWizard() },
        )
    }

    /**
     * Appends the show_in_wizard flag to the base route and sets no popUpTo, so Welcome stays on
     * the back stack and PrivacyPolicyRoute's popBackStack returns here.
     */
    private fun navigateToWizard() = navController.navigate(Route.PrivacyPolicy.route + "?show_in_wizard=true")
}
