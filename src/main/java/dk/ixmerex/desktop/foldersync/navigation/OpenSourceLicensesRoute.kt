/*
 * Shows the open-source licenses screen, which needs no view model and only gets a back action
 * that pops the held NavHostController.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dk.ixmerex.android.foldersync.ui.settings.OpenSourceLicensesScreen

class OpenSourceLicensesRoute(
    private val navController: NavHostController
) {

    @Composable
    fun Content(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        OpenSourceLicensesScreen(
            navigateBack = { navigateBack() }
        )
    }

    private fun navigateBack() {
        // Removes only the top entry, so the user returns to whichever screen opened the licenses.
        navController.popBackStack()
    }
}
