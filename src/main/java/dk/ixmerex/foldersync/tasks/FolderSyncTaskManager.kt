/*
 * Runs analyze tasks in the background under ids taken from the notification handler. Each task
 * reloads the pair, builds its setup and analyzes it in a coroutine on the IO pool. It stores
 * either the plan or the error with the `TaskResultManager`, then shows a finished notification.
 * `jobs` and `runningTasks` list live tasks and are cleared when a job completes, whatever the
 * outcome. `cancelTask` additionally drops the result and the notification.
 */
package dk.ixmerex.foldersync.tasks

import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.SyncRuleRepository
import dk.ixmerex.foldersync.database.repo.SyncedFilesRepo
import dk.ixmerex.foldersync.database.repo.v2.SyncStateRepo
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.services.CloudClientFactory
import dk.ixmerex.foldersync.services.NotificationHandler
import dk.ixmerex.foldersync.services.NotificationType
import dk.ixmerex.foldersync.sync.SyncCore
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository as FolderPairRepositoryV2

/** The [TaskRunner]: analyzes pairs through the sync core; a notification announces each result. */
class FolderSyncTaskManager(
    accountRepository: AccountRepository,
    folderPairRepository: FolderPairRepository,
    syncRuleRepository: SyncRuleRepository,
    syncedFilesRepo: SyncedFilesRepo,
    folderPairRepositoryV2: FolderPairRepositoryV2,
    syncStateRepo: SyncStateRepo,
    cloudClientFactory: CloudClientFactory,
    private val taskResultManager: TaskResultManager,
    private val notificationHandler: NotificationHandler,
) : TaskRunner {
    /**
     * Built from the same repositories passed to this class.
     */
    private val core = SyncCore(
        accountRepository, folderPairRepository, syncRuleRepository, syncedFilesRepo,
        folderPairRepositoryV2, syncStateRepo, cloudClientFactory,
    )
    /**
     * SupervisorJob keeps one failing task from cancelling the scope or other tasks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Live jobs by task id, so `cancelTask` can reach them.
     */
    private val jobs = ConcurrentHashMap<Int, Job>()
    override val runningTasks = MutableStateFlow<Set<Int>>(emptySet())

    override fun runAnalyzeTask(folderPair: FolderPairInfo): Int {
        val id = notificationHandler.newId()
        runningTasks.update { it + id }
        val job = scope.launch {
            val result = runCatching {
                // A pair deleted since the request fails here, and that failure becomes an error
                // result.
                val info = core.reload(folderPair) ?: throw IOException("Folder pair '${folderPair.name}' not found")
                // The scan polls the coroutine's state, so cancelling the job stops listing early.
                val plan = core.analyze(core.setup(info)) { !isActive }
                TaskResult(id, info, plan.filesChecked, plan.actions)
            }.getOrElse {
                // `runCatching` also catches the cancellation. `ensureActive` rethrows it for a
                // cancelled job, so a cancelled task stores no result and shows no notification.
                // Any other failure yields an error result with zero files.
                ensureActive()
                AppLogger.w(logTag(this@FolderSyncTaskManager), it, "Analyze of ${folderPair.name} failed")
                TaskResult(id, folderPair, 0, emptyList(), it.message ?: it.toString())
            }
            taskResultManager.addResult(result)
            notificationHandler.showFinished(id, NotificationType.AnalyzeSyncFinished(result.folderPair, id))
        }
        jobs[id] = job
        // If the job has already finished, the handler runs at once, so the id is still removed.
        job.invokeOnCompletion {
            jobs.remove(id)
            runningTasks.update { it - id }
        }
        return id
    }

    override fun cancelTask(taskId: Int) {
        // The result and notification are removed even when the job had already finished.
        jobs.remove(taskId)?.cancel()
        taskResultManager.removeResult(taskId)
        notificationHandler.cancel(taskId)
    }
}
