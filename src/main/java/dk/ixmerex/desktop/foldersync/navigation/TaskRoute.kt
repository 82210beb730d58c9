package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder
import dk.ixmerex.android.foldersync.task.TaskScreen
import dk.ixmerex.android.foldersync.task.TaskViewModel
import org.koin.compose.viewmodel.koinViewModel

internal class TaskRoute(private val navController: NavHostController) {

    // Content of the task destination; scope and back stack entry are not used
    @Composable
    fun Content(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = koinViewModel<TaskViewModel>()
        TaskScreen(
            viewModel = viewModel,
            onNavigateBack = { navigateBack() },
            onConfirmed = { openSyncQueue() },
        )
    }

    private fun navigateBack() = navController.popBackStack()
    /**
     * Always passes true; nothing from the screen reaches this value.
     */
    private fun setInclusive(popUpTo: PopUpToBuilder) { popUpTo.inclusive = true }
    private fun popUpToTaskResult(options: NavOptionsBuilder) = options.popUpTo(Route.TaskResult.route + "/{taskId}") { setInclusive(this) }
    /**
     * Opens the SyncQueue route. The block sets popUpTo(TaskResult route) on the NavOptionsBuilder
     * it receives, and is the only caller of popUpToTaskResult.
     */
    private fun openSyncQueue() = navController.navigate(Route.SyncQueue.route) { popUpToTaskResult(this) }
}
