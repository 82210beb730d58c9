package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.a.d
import androidx.compose.runtime.Composable
import androidx.e.g_2
import androidx.e.r

import dk.ixmerex.android.foldersync.ui.synclog.SyncStatusScreen
import dk.ixmerex.android.foldersync.ui.synclog.SyncStatusViewModel

import org.koin.compose.viewmodel.koinViewModel

/**
 * Shows the shared sync status screen for a navigation destination.
 */
internal class SyncStatusRouteContent(
    private val navController: r,
) {
    /**
     * No owner is passed here, so this view model lives only as long as the current store owner,
     * unlike the dashboard's root-scoped one.
     */
    @Composable
    fun SyncStatusContent(
        contentScope: d,
        backStackEntry: g_2,
    ) {
        // Resolved against the current LocalViewModelStoreOwner
        val syncStatusViewModel: SyncStatusViewModel = koinViewModel()

        SyncStatusScreen(
            vm = syncStatusViewModel,
            gotoBack = { navigateUp(navController) },
            gotoLogs = { navigateToLogs(navController) },
        )
    }

    private fun navigateUp(navController: r) {
        navController.f()
    }

    private fun navigateToLogs(navController: r) {
        // This is the same route the dashboard's logs action opens.
        navController.a(Route.SyncQueue.route)
    }
}
