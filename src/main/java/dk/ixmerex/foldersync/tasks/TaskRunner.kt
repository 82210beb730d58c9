package dk.ixmerex.foldersync.tasks

import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import kotlinx.coroutines.flow.StateFlow

/** Runs background tasks (an analyze run of a folder pair) under ids that notifications and screens refer to. */
interface TaskRunner {
    val runningTasks: StateFlow<Set<Int>>

    /** Starts a dry run of [folderPair]; its result goes to the TaskResultManager under the returned id. */
    fun runAnalyzeTask(folderPair: FolderPairInfo): Int

    /** Stops task [taskId] and removes its result and notification. */
    fun cancelTask(taskId: Int)
}
