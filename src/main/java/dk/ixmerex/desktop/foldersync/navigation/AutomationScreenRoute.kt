package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dk.ixmerex.foldersync.automation.AutomationScreen
import dk.ixmerex.foldersync.automation.AutomationViewModel
import org.koin.compose.viewmodel.koinViewModel

class AutomationScreenRoute(
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The view model is scoped to the automation entry so it is shared across its screens
        val parentEntry = remember(backStackEntry) {
            // getBackStackEntry throws if the automation route is not on the back stack; keying
            // remember on backStackEntry repeats this lookup only when the entry changes.
            navController.getBackStackEntry(Route.Automation.route)
        }
        val model = koinViewModel<AutomationViewModel>(viewModelStoreOwner = parentEntry)
        AutomationScreen(
            viewModel = model,
            navigateBack = ::navigateBack,
            navigateToEvent = ::navigateToEvent
        )
    }

    private fun navigateBack() {
        navController.navigateUp()
    }

    private fun navigateToEvent(eventId: Int?) {
        // A null eventId becomes -1, the route's default, so the route always carries an Int.
        navController.navigate(route = "${Route.AutomationLogs.route}?eventId=${eventId ?: -1}")
    }
}
