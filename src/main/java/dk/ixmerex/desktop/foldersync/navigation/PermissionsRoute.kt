package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.a.d
import androidx.compose.runtime.Composable
import androidx.e.A
import androidx.e.g_2
import androidx.e.r
import androidx.e.t
import dk.ixmerex.android.foldersync.ui.permissions.PermissionsScreen
import dk.ixmerex.android.foldersync.ui.permissions.PermissionsViewModel
import org.koin.compose.viewmodel.koinViewModel

internal class PermissionsRoute(private val navController: r) {

    // Content of the permissions destination; scope and back stack entry are not used
    @Composable
    fun Content(contentScope: d, backStackEntry: g_2) {
        val viewModel = koinViewModel<PermissionsViewModel>()
        PermissionsScreen(
            viewModel = viewModel,
            onNavigateBack = { navigateBack() },
            onConfirmed = { openWithConfirm() },
        )
    }

    private fun navigateBack() = navController.f()
    private fun confirmResult(confirmation: A) = confirmation.a(true)
    /**
     * This is keyed by the Welcome route, not by the HomeRoot route being opened. Each A it yields
     * gets true.
     */
    private fun listenForConfirm(resultOwner: t) = resultOwner.a(Route.Welcome.instance.route) { confirmResult(it) }
    /**
     * The block receives a t and registers the Welcome-route callback on it. This is the only
     * caller of listenForConfirm.
     */
    private fun openWithConfirm() = navController.a(Route.HomeRoot.instance.route) { listenForConfirm(it) }
}
