/*
 * Shows the licensing screen with a Koin-provided LicensingViewModel and two callbacks. The first
 * returns to the previous entry and falls back to home. The second always goes home, and going
 * home clears the licensing entry from the stack.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dk.ixmerex.android.foldersync.ui.licensing.LicensingScreen
import dk.ixmerex.android.foldersync.ui.licensing.LicensingViewModel
import org.koin.compose.viewmodel.koinViewModel

internal class LicensingRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry,
    ) {
        val viewModel = koinViewModel<LicensingViewModel>()
        LicensingScreen(
            viewModel,
            {
                // Only go to the home screen when there is nothing to return to
                if (!navController.popBackStack()) {
                    navController.navigateHome()
                }
            },
            { navController.navigateHome() },
        )
    }

    private fun NavHostController.navigateHome() {
        this.navigate(Route.HomeRoot.route) {
            // An inclusive popUpTo removes the licensing entry and everything above it before home
            // is added, so pressing back from home cannot reopen licensing.
            popUpTo(Route.Licensing.route) {
                inclusive = true
            }
        }
    }
}
