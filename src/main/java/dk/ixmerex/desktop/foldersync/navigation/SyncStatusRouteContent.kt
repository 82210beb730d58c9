package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dk.ixmerex.android.foldersync.ui.synclog.SyncStatusScreen
import dk.ixmerex.android.foldersync.ui.synclog.SyncStatusViewModel

import org.koin.compose.viewmodel.koinViewModel

/**
 * Shows the shared sync status screen for a navigation destination.
 */
internal class SyncStatusRouteContent(
    private val navController: NavHostController,
) {
    /**
     * No owner is passed here, so this view model lives only as long as the current store owner,
     * unlike the dashboard's root-scoped one.
     */
    @Composable
    fun SyncStatusContent(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Resolved against the current LocalViewModelStoreOwner
        val syncStatusViewModel: SyncStatusViewModel = koinViewModel()

        SyncStatusScreen(
            vm = syncStatusViewModel,
            gotoBack = { navigateUp(navController) },
            gotoSyncQueue = { navigateToSyncQueue(navController) },
        )
    }

    private fun navigateUp(navController: NavHostController) {
        navController.navigateUp()
    }

    private fun navigateToSyncQueue(navController: NavHostController) {
        // This is the same route the dashboard's sync queue action opens.
        navController.navigate(Route.SyncQueue.route)
    }
}
