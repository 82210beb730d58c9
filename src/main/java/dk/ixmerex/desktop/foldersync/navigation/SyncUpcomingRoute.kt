/*
 * Shows the upcoming syncs screen and routes its two actions: navigating up pops the back stack,
 * and choosing a folder pair opens a detail destination picked by the pair's kind. The detail path
 * is built as a route string with the pair id appended.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import dk.ixmerex.android.foldersync.ui.synclog.SyncUpcomingScreen
import dk.ixmerex.android.foldersync.ui.synclog.SyncUpcomingViewModel
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import org.koin.compose.viewmodel.koinViewModel

class SyncUpcomingRoute(
    private val navController: NavHostController
) {

    @Composable
    fun Content(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        val viewModel: SyncUpcomingViewModel = koinViewModel()
        SyncUpcomingScreen(
            viewModel = viewModel,
            navigateUp = { navigateBack() },
            navigateToFolderPair = { params ->
                navigateToFolderPairDetail(params, navController)
            }
        )
    }

    private fun navigateBack() {
        // Pops only the top entry, back to the screen that opened upcoming syncs.
        navController.popBackStack()
    }

    // Legacy (V1) and V2 folder pairs open different detail routes
    private fun navigateToFolderPairDetail(params: FolderPairInfo, navController: NavController) {
        // The controller arrives as a parameter; the only caller passes this route's own
        // navController.
        when (params) {
            is FolderPairInfo.V1 -> {
                // V1 pairs use the FolderPair route, with the id added as a trailing path segment
                // that the destination must accept.
                navController.navigate(Route.FolderPair.route + "/" + params.id)
            }

            is FolderPairInfo.V2 -> {
                // Example: a V2 pair with id 42 navigates to Route.FolderPairV2.route followed by
                // "/42".
                navController.navigate(Route.FolderPairV2.route + "/" + params.id)
            }
        }
    }
}
