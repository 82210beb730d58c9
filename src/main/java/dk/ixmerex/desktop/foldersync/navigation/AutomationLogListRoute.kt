/*
 * Shows the automation log list screen with a Koin-provided view model and a back action that pops
 * the held NavHostController.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dk.ixmerex.foldersync.automation.AutomationLogListScreen
import dk.ixmerex.foldersync.automation.AutomationLogListViewModel
import org.koin.compose.viewmodel.koinViewModel

class AutomationLogListRoute(
    private val navController: NavHostController
) {

    @Composable
    fun Content(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        // Resolved against the current ViewModelStoreOwner, so one instance survives recomposition
        // while this back stack entry lives.
        val viewModel: AutomationLogListViewModel = koinViewModel()
        AutomationLogListScreen(
            viewModel = viewModel,
            navigateBack = { navigateBack() }
        )
    }

    private fun navigateBack() {
        // Returns false, ignored here, when nothing is left to pop.
        navController.popBackStack()
    }
}
