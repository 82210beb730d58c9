/*
 * Shows the sync queue screen with a Koin-provided SyncQueueViewModel and a back action that pops
 * the held NavHostController.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dk.ixmerex.android.foldersync.ui.synclog.SyncQueueScreen
import dk.ixmerex.android.foldersync.ui.synclog.SyncQueueViewModel
import org.koin.compose.viewmodel.koinViewModel

class SyncQueueRoute(
    private val navController: NavHostController
) {

    @Composable
    fun Content(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        // Scoped to the current ViewModelStoreOwner, so recompositions of this destination reuse
        // one instance.
        val viewModel: SyncQueueViewModel = koinViewModel()
        SyncQueueScreen(
            viewModel = viewModel,
            navigateBack = { navigateBack() }
        )
    }

    private fun navigateBack() {
        // Pops just the top entry, returning to the screen below.
        navController.popBackStack()
    }
}
