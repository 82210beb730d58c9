/*
 * Shows the changelog screen with a Koin-provided view model; its only exit replaces the changelog
 * with the home root instead of popping back.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dk.ixmerex.android.foldersync.ui.settings.ChangelogScreen
import dk.ixmerex.android.foldersync.ui.settings.ChangelogViewModel
import org.koin.compose.viewmodel.koinViewModel

class ChangelogRoute(
    private val navController: NavHostController
) {

    @Composable
    fun Content(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        val viewModel: ChangelogViewModel = koinViewModel()
        ChangelogScreen(
            viewModel = viewModel,
            onNavigateToHome = { navigateToHome() }
        )
    }

    // Goes home and removes the changelog from the back stack
    private fun navigateToHome() {
        // Example: with back stack [A, Changelog], popUpTo also pops Changelog because inclusive
        // is true, then HomeRoot is pushed, leaving [A, HomeRoot]; if Changelog is not on the
        // stack, nothing is popped.
        navController.navigate(Route.HomeRoot.route) {
            popUpTo(Route.Changelog.route) { inclusive = true }
        }
    }
}
