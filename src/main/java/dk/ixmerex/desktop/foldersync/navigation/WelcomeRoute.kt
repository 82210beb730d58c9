package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.a.d
import androidx.compose.runtime.Composable
import androidx.e.g_2
import androidx.e.r
import dk.ixmerex.android.foldersync.ui.welcome.WelcomeScreen
import dk.ixmerex.android.foldersync.ui.welcome.WelcomeViewModel
import org.koin.compose.viewmodel.koinViewModel

internal class WelcomeRoute(private val navController: r) {

    // Content of the welcome destination; scope and back stack entry are not used
    @Composable
    fun Content(contentScope: d, backStackEntry: g_2) {
        val viewModel = koinViewModel<WelcomeViewModel>()
        WelcomeScreen(
            viewModel = viewModel,
            onNavigateToWizard = { navigateToWizard() },
        )
    }

    /**
     * Appends show_in_wizard=true as a query to the PrivacyPolicy route. The route string must not
     * already contain a '?', or the query would be malformed.
     */
    private fun navigateToWizard() = navController.a(Route.PrivacyPolicy.instance.route + "?show_in_wizard=true")
}
