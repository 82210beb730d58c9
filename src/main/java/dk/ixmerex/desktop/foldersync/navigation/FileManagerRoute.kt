package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.savedstate.read
import dk.ixmerex.android.foldersync.ui.filemanager.FileManagerScreen
import dk.ixmerex.android.foldersync.ui.filemanager.FileManagerViewModel
import org.koin.compose.viewmodel.koinViewModel

internal class FileManagerRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The view model is scoped to the root folder entry so it outlives this destination
        val parentEntry =
            remember(backStackEntry) {
                // Precondition: the root folder entry must be on the back stack, otherwise
                // getBackStackEntry throws.
                navController.getBackStackEntry(Route.FilesRoot.route)
            }
        val viewModel =
            koinViewModel<FileManagerViewModel>(viewModelStoreOwner = parentEntry)
        val args = backStackEntry.arguments
        // A missing key reads as null, as do missing arguments.
        val favoriteId = args?.read { getIntOrNull("favoriteId") }
        // Runs on every recomposition, so setting the same id again must be harmless.
        viewModel.setFavoriteId(favoriteId)
        FileManagerScreen(
            viewModel = viewModel,
        )
    }
}
