package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.a.d
import androidx.compose.runtime.Composable
import androidx.e.A
import androidx.e.g_2
import androidx.e.r
import androidx.e.t
import dk.ixmerex.android.foldersync.task.TaskScreen
import dk.ixmerex.android.foldersync.task.TaskViewModel
import org.koin.compose.viewmodel.koinViewModel

internal class TaskRoute(private val navController: r) {

    // Content of the task destination; scope and back stack entry are not used
    @Composable
    fun Content(contentScope: d, backStackEntry: g_2) {
        val viewModel = koinViewModel<TaskViewModel>()
        TaskScreen(
            viewModel = viewModel,
            onNavigateBack = { navigateBack() },
            onConfirmed = { openWithConfirm() },
        )
    }

    private fun navigateBack() = navController.f()
    /**
     * Always passes true; nothing from the screen reaches this value.
     */
    private fun confirmResult(confirmation: A) = confirmation.a(true)
    private fun listenForConfirm(resultOwner: t) = resultOwner.a(Route.TaskResult.instance.route) { confirmResult(it) }
    /**
     * Opens the SyncQueue route. The block registers the TaskResult-route callback on the t it
     * receives, and is the only caller of listenForConfirm.
     */
    private fun openWithConfirm() = navController.a(Route.SyncQueue.instance.route) { listenForConfirm(it) }
}
