/*
 * Shows one background task's progress or result and lets the user act on it. The view model
 * merges the task runner's running set with the result manager's results into one state flow for
 * the task id from the route, and the screen picks what to show from that state. Confirming loads
 * the pair, starts a sync and then removes the stored result, in that order, before handing
 * control back to the caller.
 */
package dk.ixmerex.android.foldersync.task

import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.ui.folderpairs.Links
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.foldersync.database.repo.v2.FolderPairV2Repository
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.foldersync.tasks.TaskResult
import dk.ixmerex.foldersync.tasks.TaskResultManager
import dk.ixmerex.foldersync.tasks.TaskRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A task still [running], or its [result] (an analyze run's planned actions). */
data class TaskUiState(val running: Boolean = false, val result: TaskResult? = null)

/** Task `taskId` (e.g. an analyze run), live from the runner and the results; confirming syncs its pair. */
class TaskViewModel(
    savedStateHandle: SavedStateHandle,
    private val syncManager: SyncManager,
    private val folderPairRepoV2: FolderPairV2Repository,
    private val taskRunner: TaskRunner,
    private val taskResultManager: TaskResultManager,
) : ViewModel() {
    /**
     * The route value may arrive as an Int or as a String, so it is turned into text first. Both
     * 42 and "42" give 42, while a missing or non-numeric value gives -1.
     */
    private val taskId = savedStateHandle.get<Any>("taskId")?.toString()?.toIntOrNull() ?: -1
    /**
     * combine emits only once both flows have emitted; until then the eagerly started state holds
     * the default, not running and with no result. If several results carry this id, the first one
     * wins.
     */
    val state: StateFlow<TaskUiState> = combine(taskRunner.runningTasks, taskResultManager.results) { running, results ->
        TaskUiState(taskId in running, results.firstOrNull { it.taskId == taskId })
    }.stateIn(viewModelScope, SharingStarted.Eagerly, TaskUiState())

    /** Syncs the analyzed pair (as stored now), drops the result, then [onDone]. */
    fun confirm(onDone: () -> Unit) = viewModelScope.launch {
        // Reads the result at the moment of the tap; with no result there is nothing to sync.
        val result = state.value.result ?: return@launch
        withContext(Dispatchers.IO) {
            // A V1 pair is synced as stored in the result. A V2 pair is reloaded by id, so a pair
            // deleted since the analysis yields null.
            val info = when (val pair = result.folderPair) {
                is FolderPairInfo.V1 -> pair
                is FolderPairInfo.V2 -> folderPairRepoV2.getFolderPair(pair.id)?.toFolderPairInfo()
            }
            // With a null pair no sync starts, but the result is still removed below.
            info?.let { syncManager.syncNow(it) }
            taskResultManager.removeResult(taskId)
        }
        // Runs after the IO block has returned, back on the dispatcher of the launch.
        onDone()
    }

    /**
     * Only asks the runner to stop the task; the screen navigates away on its own.
     */
    fun cancel() = taskRunner.cancelTask(taskId)
}

/** A task's progress or result: files checked and each planned action; confirm syncs the pair. */
@Composable
fun TaskScreen(viewModel: TaskViewModel, onNavigateBack: () -> Unit, onConfirmed: () -> Unit) {
    val state by viewModel.state.kmpCollectAsState()
    val result = state.result
    // The title is the analyzed pair's name once a result exists, otherwise the generic task
    // label.
    ScreenColumn(result?.folderPair?.name ?: stringResource(MR.strings.task), onNavigateBack) {
        when {
            // Running is checked first, so a task that is still running shows progress even if an
            // older result with its id exists.
            state.running -> {
                Text(stringResource(MR.strings.taskRunning))
                LinearProgressIndicator()
                // Cancel both stops the task and leaves the screen.
                Links(stringResource(MR.strings.cancel) to { viewModel.cancel(); onNavigateBack() })
            }
            result == null -> Text(stringResource(MR.strings.taskNoResult))
            // An error result shows only the error text, with no sync offer.
            result.error != null -> Text(result.error, color = MaterialTheme.colorScheme.error)
            else -> {
                // Example: 120 files checked with 3 planned actions gives the format string the
                // arguments 120 and 3, and three type · path lines follow.
                Text(stringResource(MR.strings.analyzeResult, result.filesChecked, result.actions.size))
                Links(stringResource(MR.strings.syncNow) to { viewModel.confirm(onConfirmed) })
                result.actions.forEach { Text("${it.type} · ${it.path}") }
            }
        }
    }
}
