/*
 * Shows the debug destination: Content gets a DebugViewModel from Koin and passes it to
 * DebugDesktopScreen, whose back action pops the shared back stack.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dk.ixmerex.desktop.foldersync.main.DebugViewModel
import org.koin.compose.viewmodel.koinViewModel

internal class DebugRoute(
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // With no viewModelStoreOwner given, Koin uses the current local owner.
        val model = koinViewModel<DebugViewModel>()
        DebugDesktopScreen(
            viewModel = model,
            onBack = { navController.popBackStack() }
        )
    }
}
