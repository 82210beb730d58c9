package dk.ixmerex.foldersync.tasks

import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairIdentifier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** The in-memory [TaskResultManager]: results live while the program runs. */
class FolderSyncTaskResultManager : TaskResultManager {
    override val results = MutableStateFlow<List<TaskResult>>(emptyList())

    override fun addResult(result: TaskResult) = results.update { it + result }

    override fun removeResult(taskId: Int) = results.update { list -> list.filterNot { it.taskId == taskId } }

    override fun removeResults(folderPair: FolderPairInfo) = results.update { list ->
        list.filterNot { it.folderPair.toFolderPairIdentifier() == folderPair.toFolderPairIdentifier() }
    }
}
