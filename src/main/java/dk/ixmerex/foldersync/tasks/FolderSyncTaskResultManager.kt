package dk.ixmerex.foldersync.tasks

import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairIdentifier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The in-memory [TaskResultManager]: results live while the program runs. */
class FolderSyncTaskResultManager : TaskResultManager {
    private val _results = MutableStateFlow<List<TaskResult>>(emptyList())

    override val results: StateFlow<List<TaskResult>> = _results.asStateFlow()

    override fun getResult(taskId: Int): TaskResult? = _results.value.firstOrNull { it.taskId == taskId }

    override fun addResult(result: TaskResult) = _results.update { list -> list.filterNot { it.taskId == result.taskId } + result }

    override fun removeResult(taskId: Int) = _results.update { list -> list.filterNot { it.taskId == taskId } }

    override fun removeResults(folderPair: FolderPairInfo) = _results.update { list ->
        list.filterNot { it.folderPair.toFolderPairIdentifier() == folderPair.toFolderPairIdentifier() }
    }
}
