/*
 * Connects the settings destination to the SettingsScreen composable, resolving both view models
 * through Koin and mapping its callbacks onto navController calls.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dk.ixmerex.android.foldersync.ui.settings.SettingsScreen

import org.koin.compose.viewmodel.koinViewModel

class SettingsScreenContent(
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // These koinViewModel calls pass no store owner, so they use LocalViewModelStoreOwner,
        // which inside a NavHost is this destination's entry; back pops the stack instead of
        // pushing a route.
        SettingsScreen(
            viewModel = koinViewModel(),
            fileSelectorViewModel = koinViewModel(),
            onAddNewRemoteFolder = { navController.navigate(Route.ImportConfig.route) },
            onNavigateBack = { navController.popBackStack() },
            onNavigateToWelcome = { navController.navigate(route = Route.Welcome.route) },
            onShareApp = { },
        )
    }
}
