/*
 * Shows the config import screen with a Koin-provided ImportConfigViewModel, and turns its wizard
 * request into navigation to the permissions destination with a wizard flag.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dk.ixmerex.android.foldersync.ui.importconfig.ImportConfigScreen
import dk.ixmerex.android.foldersync.ui.importconfig.ImportConfigViewModel
import org.koin.compose.viewmodel.koinViewModel

internal class ImportConfigRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = koinViewModel<ImportConfigViewModel>()
        ImportConfigScreen(
            viewModel = viewModel,
            onOpenImportWizard = { navController.openImportWizard() },
        )
    }

    /**
     * Sends the flag as a query on the permissions route and leaves the current entry on the back
     * stack, because no popUpTo is given.
     */
    private fun NavHostController.openImportWizard() {
        this.navigate(Route.Permissions.route + "?show_in_wizard=true")
    }
}
