package dk.ixmerex.foldersync.tasks

import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import kotlinx.coroutines.flow.StateFlow

/** Runs background tasks (an analyze run of a folder pair) under ids that notifications and screens refer to. */
interface TaskRunner {
    /** Ids of the tasks still running. */
    val runningTasks: StateFlow<Set<Int>>

    /**
     * Starts a dry run of [folderPair]: what a sync would create, copy and delete, without doing it. The result goes
     * to the TaskResultManager under the returned task id; an AnalyzeSyncFinished notification tells when.
     */
    fun runAnalyzeTask(folderPair: FolderPairInfo): Int

    /** Stops task [taskId] (or the sync whose notification has that id) and removes its notification. */
    fun cancelTask(taskId: Int)
}
