package dk.ixmerex.foldersync.tasks

import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.sync.SyncAction
import kotlinx.coroutines.flow.StateFlow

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

    /** Drops the results of [folderPair] (a sync made them stale). */
    fun removeResults(folderPair: FolderPairInfo)
}
