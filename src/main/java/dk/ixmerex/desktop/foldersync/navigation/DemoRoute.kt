/*
 * Shows DemoScreen as a destination with no view model, and wires its back action to pop the
 * NavHostController's back stack.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dk.ixmerex.android.foldersync.compose.widgets.DemoScreen

internal class DemoRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The result of popBackStack is ignored, so nothing happens when there is no entry to pop.
        DemoScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
