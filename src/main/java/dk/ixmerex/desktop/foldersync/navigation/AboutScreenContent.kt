/*
 * Connects the about destination to the AboutScreen composable, turning each of its navigation
 * callbacks into a navController.navigate call to one fixed Route. Content reads the back stack
 * entry only to key the lookup of the root entry, and that root entry then serves as the view
 * model store owner.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dk.ixmerex.android.foldersync.ui.settings.AboutScreen

import org.koin.compose.viewmodel.koinViewModel

class AboutScreenContent(
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The view model is scoped to the root entry so it outlives this destination
        val parentEntry = remember(backStackEntry) {
            // getBackStackEntry throws IllegalArgumentException when the root route is not on the
            // back stack, so this screen must sit beneath that entry.
            navController.getBackStackEntry(Route.Root.route)
        }
        // Each callback pushes its destination with no pop options, so going back returns here.
        AboutScreen(
            viewModel = koinViewModel(
                viewModelStoreOwner = parentEntry,
            ),
            onNavigateToSettings = { navController.navigate(route = Route.Settings.route) },
            onNavigateToPermissions = { navController.navigate(route = Route.Permissions.route) },
            onNavigateToLicensing = { navController.navigate(route = Route.Licensing.route) },
            onNavigateToPrivacyPolicy = { navController.navigate(route = Route.PrivacyPolicy.route) },
            onNavigateToAutomation = { navController.navigate(route = Route.Automation.route) },
            onNavigateToLicenses = { navController.navigate(route = Route.OpenSourceLicenses.route) },
            onNavigateToDebug = { navController.navigate(route = Route.Debug.route) },
            onNavigateToDemoMode = { navController.navigate(route = Route.Demo.route) },
        )
    }
}
