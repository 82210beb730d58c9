package dk.ixmerex.foldersync.tasks

import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairIdentifier
import dk.ixmerex.foldersync.sync.SyncAction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** The outcome of task [taskId] on [folderPair]: the planned [actions] of [filesChecked] files, or its [error]. */
data class TaskResult(
    val taskId: Int,
    val folderPair: FolderPairInfo,
    val filesChecked: Int,
    val actions: List<SyncAction>,
    val error: String? = null,
)

/** Keeps finished tasks' results until the task screen has shown them. */
interface TaskResultManager {
    val results: StateFlow<List<TaskResult>>

    fun addResult(result: TaskResult)

    fun removeResult(taskId: Int)

    /** A sync made [folderPair]'s results stale. */
    fun removeResults(folderPair: FolderPairInfo)
}

/** The in-memory [TaskResultManager]: results live while the program runs. */
class FolderSyncTaskResultManager : TaskResultManager {
    override val results = MutableStateFlow<List<TaskResult>>(emptyList())

    override fun addResult(result: TaskResult) = results.update { it + result }

    override fun removeResult(taskId: Int) = results.update { list -> list.filterNot { it.taskId == taskId } }

    override fun removeResults(folderPair: FolderPairInfo) = results.update { list ->
        list.filterNot { it.folderPair.toFolderPairIdentifier() == folderPair.toFolderPairIdentifier() }
    }
}

/** Runs background tasks (an analyze run of a folder pair) under ids that notifications and screens refer to. */
interface TaskRunner {
    val runningTasks: StateFlow<Set<Int>>

    /** Starts a dry run of [folderPair]; its result goes to the TaskResultManager under the returned id. */
    fun runAnalyzeTask(folderPair: FolderPairInfo): Int

    /** Stops task [taskId] and removes its result and notification. */
    fun cancelTask(taskId: Int)
}
