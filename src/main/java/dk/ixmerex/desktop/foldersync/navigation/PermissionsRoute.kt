package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder
import dk.ixmerex.android.foldersync.ui.permissions.PermissionsScreen
import dk.ixmerex.android.foldersync.ui.permissions.PermissionsViewModel
import org.koin.compose.viewmodel.koinViewModel

internal class PermissionsRoute(private val navController: NavHostController) {

    // Content of the permissions destination; scope and back stack entry are not used
    @Composable
    fun Content(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = koinViewModel<PermissionsViewModel>()
        PermissionsScreen(
            viewModel = viewModel,
            onNavigateBack = { navigateBack() },
            onConfirmed = { openHomeRoot() },
        )
    }

    private fun navigateBack() = navController.popBackStack()
    private fun setInclusive(popUpTo: PopUpToBuilder) { popUpTo.inclusive = true }
    /**
     * This is keyed by the Welcome route, not by the HomeRoot route being opened. Each
     * PopUpToBuilder it yields gets inclusive = true.
     */
    private fun popUpToWelcome(options: NavOptionsBuilder) = options.popUpTo(Route.Welcome.route) { setInclusive(this) }
    /**
     * The block receives a NavOptionsBuilder and sets popUpTo(Welcome route) on it. This is the
     * only caller of popUpToWelcome.
     */
    private fun openHomeRoot() = navController.navigate(Route.HomeRoot.route) { popUpToWelcome(this) }
}
