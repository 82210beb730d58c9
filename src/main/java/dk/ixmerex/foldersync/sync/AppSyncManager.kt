package dk.ixmerex.foldersync.sync

import com.j256.ormlite.misc.TransactionManager
import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.android.foldersync.lib.database.DatabaseHelper
import dk.ixmerex.android.providers.file.FileProvider
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.SyncLog
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2
import dk.ixmerex.foldersync.database.model.v2.SyncLogV2
import dk.ixmerex.foldersync.database.model.v2.SyncedFileV2
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.ScheduleRepository
import dk.ixmerex.foldersync.database.repo.SyncAllJob
import dk.ixmerex.foldersync.database.repo.SyncLogsRepo
import dk.ixmerex.foldersync.database.repo.v2.SyncStateRepo
import dk.ixmerex.foldersync.domain.models.FolderPairIdentifier
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.SyncAllowCheck
import dk.ixmerex.foldersync.domain.models.SyncLogInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairIdentifier
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.domain.models.toSyncLogInfo
import dk.ixmerex.foldersync.enums.SyncStatus
import dk.ixmerex.foldersync.eventbus.AppEvent
import dk.ixmerex.foldersync.eventbus.EventBus
import dk.ixmerex.foldersync.services.BatteryStateManager
import dk.ixmerex.foldersync.services.CloudClient
import dk.ixmerex.foldersync.services.CloudClientFactory
import dk.ixmerex.foldersync.services.CloudFile
import dk.ixmerex.foldersync.services.KeepAwakeService
import dk.ixmerex.foldersync.services.NetworkManager
import dk.ixmerex.foldersync.services.NotificationHandler
import dk.ixmerex.foldersync.services.NotificationType
import dk.ixmerex.foldersync.services.RestoreManager
import dk.ixmerex.foldersync.services.ScheduledJobsManager
import dk.ixmerex.foldersync.services.SyncServiceManager
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import dk.ixmerex.foldersync.sync.observer.SyncProgress
import dk.ixmerex.foldersync.sync.observer.TransferInfo
import dk.ixmerex.foldersync.tasks.TaskResultManager
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.quartz.CronExpression
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository as FolderPairRepositoryV2
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo as SyncLogsRepoV2

/**
 * The [SyncManager]: one queue worker on Dispatchers.IO syncs one pair at a time through [SyncCore], carries out
 * the plan through the accounts' [CloudClient]s, keeps the synced-file state, writes the sync log, reports
 * progress (observer, notifications, listener, taskbar) and posts [AppEvent.SyncStarted]/[AppEvent.SyncFinished].
 */
class AppSyncManager(
    accountRepository: AccountRepository,
    private val folderPairRepository: FolderPairRepository,
    scheduleRepository: ScheduleRepository,
    syncedFilesRepo: SyncAllJob,
    private val syncLogsRepo: SyncLogsRepo,
    private val folderPairRepositoryV2: FolderPairRepositoryV2,
    syncStateRepo: SyncStateRepo,
    private val syncLogsRepoV2: SyncLogsRepoV2,
    cloudClientFactory: CloudClientFactory,
    private val preferenceManager: PreferenceManager,
    private val eventBus: EventBus,
    private val notificationHandler: NotificationHandler,
    private val observer: FileSyncObserverService,
    private val scheduledJobsManager: ScheduledJobsManager,
    private val syncServiceManager: SyncServiceManager,
    private val keepAwakeService: KeepAwakeService,
    private val batteryStateManager: BatteryStateManager,
    private val networkManager: NetworkManager,
    private val restoreManager: RestoreManager,
    private val daoService: DaoService,
    private val databaseHelper: DatabaseHelper,
    private val taskResultManager: TaskResultManager,
    private val fileProvider: FileProvider,
) : SyncManager {
    private val core = SyncCore(
        accountRepository, folderPairRepository, scheduleRepository, syncedFilesRepo,
        folderPairRepositoryV2, syncStateRepo, cloudClientFactory,
    )
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private val queue = ArrayDeque<Request>()
    private var workerActive = false
    private var listening = false
    private val paused = ConcurrentHashMap.newKeySet<FolderPairIdentifier>()

    @Volatile
    private var current: Run? = null

    /** One queued sync; [automatic] syncs obey "sync disabled"; [markPending] leaves a blocked pair pending. */
    private class Request(
        val info: FolderPairInfo,
        val automatic: Boolean,
        val schedule: ScheduleV2?,
        val ignoreNetwork: Boolean = false,
        val markPending: Boolean = automatic,
        val scheduled: Boolean = false,
        val listener: SyncProgressListener? = null,
    ) {
        val key = info.toFolderPairIdentifier()
    }

    private class Run(val key: FolderPairIdentifier, val notificationId: Int, var progress: SyncProgress) {
        @Volatile
        var cancelled = false
        var lastReport = 0L
    }

    override fun onUiActive() {
        synchronized(lock) {
            if (!listening) {
                listening = true
                scope.launch {
                    eventBus.events.collect { event ->
                        runCatching {
                            when (event) {
                                is AppEvent.ConfigureScheduling -> event.folderPair?.let { scheduleNext(it.toFolderPairInfo()) }
                                is AppEvent.FolderPairDeleted -> unschedule(event.folderPair)
                                else -> Unit
                            }
                        }.onFailure { AppLogger.e(logTag(this@AppSyncManager), it, "Rescheduling failed") }
                    }
                }
            }
        }
        scope.launch {
            core.allPairs().filter { it.isEnabled() }.forEach { info ->
                runCatching { scheduleNext(info) }.onFailure { AppLogger.e(logTag(this@AppSyncManager), it, "Scheduling ${info.name} failed") }
                if (info.hasPendingSync()) enqueue(Request(info, automatic = true, schedule = null))
            }
        }
    }

    override fun syncAll(ignoreNetworkLimitations: Boolean, wakeupOnWifi: Boolean) {
        core.allPairs().filter { it.isEnabled() }.forEach {
            enqueue(Request(it, true, null, ignoreNetwork = ignoreNetworkLimitations, markPending = wakeupOnWifi))
        }
    }

    override fun syncFolderPair(folderPairId: Int, scheduleId: Int) {
        val info = when {
            folderPairId >= 0 -> folderPairRepositoryV2.getFolderPair(folderPairId)?.toFolderPairInfo()
            folderPairId < -1 -> folderPairRepository.getFolderPair(-folderPairId - 1)?.toFolderPairInfo()
            else -> null
        } ?: return AppLogger.w(logTag(this), null, "Scheduled folder pair $folderPairId not found")
        enqueue(Request(info, true, core.schedules(info).firstOrNull { it.id == scheduleId }, scheduled = true))
    }

    override fun purgeLogs() {
        val deleted = folderPairRepository.getFolderPairs().sumOf { syncLogsRepo.deleteOldSyncLogs(it.id, LOG_RETENTION_COUNT) } +
            folderPairRepositoryV2.getFolderPairs().sumOf { syncLogsRepoV2.deleteOldSyncLogs(it.id, LOG_RETENTION_COUNT) }
        AppLogger.i(logTag(this), "Purged $deleted sync logs")
    }

    override fun isQueued(info: FolderPairInfo): Boolean = synchronized(lock) { queue.any { it.key == info.toFolderPairIdentifier() } }

    override fun isRunning(info: FolderPairInfo): Boolean = current?.key == info.toFolderPairIdentifier()

    override fun isPaused(info: FolderPairInfo): Boolean = info.toFolderPairIdentifier() in paused

    override fun checkSyncAllowed(schedule: ScheduleV2, automatic: Boolean): SyncAllowCheck =
        allowCheck(schedule, automatic, ignoreNetwork = false, needsNetwork = false)

    override fun startSync(folderPair: FolderPairV2, listener: SyncProgressListener?, schedule: ScheduleV2) {
        enqueue(Request(folderPair.toFolderPairInfo(), true, schedule, listener = listener))
    }

    override fun startSyncWithSchedules(folderPair: FolderPairV2, schedules: List<ScheduleV2>) {
        val schedule = schedules.firstOrNull { checkSyncAllowed(it, true) == SyncAllowCheck.Allowed }
        if (schedule != null) startSync(folderPair, null, schedule)
        else AppLogger.d(logTag(this), "No schedule of '${folderPair.name}' allows a sync now; left pending")
    }

    override fun syncNow(info: FolderPairInfo, listener: SyncProgressListener?) {
        enqueue(Request(info, automatic = false, schedule = null, listener = listener))
    }

    override fun cancelSync(info: FolderPairInfo) {
        val key = info.toFolderPairIdentifier()
        paused.remove(key)
        synchronized(lock) {
            queue.removeAll { it.key == key }
            publishQueue()
        }
        current?.takeIf { it.key == key }?.cancelled = true
    }

    override fun pauseSync(info: FolderPairInfo) {
        paused += info.toFolderPairIdentifier()
    }

    override fun resumeSync(info: FolderPairInfo) {
        paused -= info.toFolderPairIdentifier()
    }

    private fun allowCheck(schedule: ScheduleV2?, automatic: Boolean, ignoreNetwork: Boolean, needsNetwork: Boolean) = when {
        restoreManager.isRestoreInProgress() -> SyncAllowCheck.RestoreInProgress
        automatic && preferenceManager.getSyncDisabled() -> SyncAllowCheck.SyncDisabled
        !ignoreNetwork && needsNetwork && !networkManager.isConnected() -> SyncAllowCheck.NoNetwork
        !ignoreNetwork && schedule?.requireWifi == true && !networkManager.isWifiConnected() -> SyncAllowCheck.WifiRequired
        schedule?.requireCharging == true && batteryStateManager.isOnBattery() -> SyncAllowCheck.ChargingRequired
        else -> SyncAllowCheck.Allowed
    }

    /** Queues [request] unless its pair already waits; starts the worker when idle. */
    private fun enqueue(request: Request) {
        synchronized(lock) {
            if (queue.any { it.key == request.key }) return
            queue.addLast(request)
            publishQueue()
            if (workerActive) return
            workerActive = true
        }
        scope.launch {
            while (true) {
                val next = synchronized(lock) {
                    queue.removeFirstOrNull().also {
                        if (it == null) workerActive = false
                        publishQueue()
                    }
                } ?: break
                runCatching { sync(next) }.onFailure { AppLogger.e(logTag(this@AppSyncManager), it, "Sync of ${next.info.name} failed") }
            }
        }
    }

    private fun publishQueue() = observer.setQueued(queue.map { it.info })

    private fun sync(request: Request) {
        val info = core.reload(request.info) ?: return AppLogger.i(logTag(this), "${request.info.name} no longer exists")
        if (request.automatic && !info.isEnabled()) return
        val setup = runCatching { core.setup(info) }
        val needsNetwork = setup.getOrNull()?.let { !(it.leftLocal && it.rightLocal) } ?: false
        val allowed = allowCheck(request.schedule, request.automatic, request.ignoreNetwork, needsNetwork)
        if (allowed != SyncAllowCheck.Allowed) {
            AppLogger.i(logTag(this), "Sync of ${info.name} not allowed: $allowed")
            if (request.markPending) setPending(info, true)
            return
        }
        val run = Run(request.key, notificationHandler.newId(), SyncProgress(info))
        current = run
        keepAwakeService.acquire()
        syncServiceManager.updateSyncState(true, 0)
        var log = writeLog(info, LogDraft(start = Date()))
        eventBus.post(AppEvent.SyncStarted(info, log))
        val draft = LogDraft(id = log.id, start = log.startTime ?: Date())
        try {
            report(run, request) { it }
            val plan = core.analyze(setup.getOrThrow()) { run.cancelled }
            draft.checked = plan.filesChecked
            report(run, request) { it.copy(filesChecked = plan.filesChecked, actionsTotal = plan.actions.size) }
            val state = carryOut(setup.getOrThrow(), plan, run, request, draft)
            TransactionManager.callInTransaction(daoService.dao<SyncedFileV2, Int>(SyncedFileV2::class.java).connectionSource) {
                core.saveState(info, state)
            }
            draft.status = when {
                run.cancelled -> SyncStatus.Cancelled
                draft.errors.isNotEmpty() -> SyncStatus.CompletedWithErrors
                else -> SyncStatus.Completed
            }
        } catch (e: CancellationException) {
            draft.status = SyncStatus.Cancelled
        } catch (e: Exception) {
            AppLogger.e(logTag(this), e, "Sync of ${info.name} failed")
            draft.errors += e.message ?: e.toString()
            draft.status = SyncStatus.Failed
        } finally {
            draft.end = Date()
            log = writeLog(info, draft)
            if (draft.status != SyncStatus.Failed && draft.status != SyncStatus.Cancelled) setPending(info, false)
            observer.setRunning(emptyList())
            observer.setTransfer(null)
            notificationHandler.showFinished(run.notificationId, NotificationType.SyncFinished(info, log))
            eventBus.post(AppEvent.SyncFinished(info, log))
            request.listener?.onFinished(info, log)
            taskResultManager.removeResults(info)
            current = null
            keepAwakeService.release()
            syncServiceManager.updateSyncState(false, null)
            runCatching { databaseHelper.doCheckpoint() }
            if (request.scheduled) runCatching { scheduleNext(info) }
        }
    }

    /** Carries out [plan]; returns the synced-file state to keep (a failed entry keeps its old state). */
    private fun carryOut(setup: SyncSetup, plan: SyncPlan, run: Run, request: Request, draft: LogDraft): List<SyncedFileV2> {
        val left = HashMap(plan.left)
        val right = HashMap(plan.right)
        val failed = HashSet<String>()
        for ((index, action) in plan.actions.withIndex()) {
            while (run.key in paused && !run.cancelled) {
                report(run, request) { it.copy(paused = true) }
                Thread.sleep(200)
            }
            if (run.cancelled) break
            report(run, request) { it.copy(paused = false, actionsDone = index, currentFile = action.path) }
            val path = action.path
            try {
                when (action.type) {
                    SyncActionType.CreateFolderLeft -> left[path] = setup.left.createFolder(fullPath(setup.left, setup.leftRoot, path))
                    SyncActionType.CreateFolderRight -> right[path] = setup.right.createFolder(fullPath(setup.right, setup.rightRoot, path))
                    SyncActionType.CopyToLeft -> left[path] = copy(setup.right, right.getValue(path), !setup.rightLocal, setup.left, fullPath(setup.left, setup.leftRoot, path), run, request)
                    SyncActionType.CopyToRight -> right[path] = copy(setup.left, left.getValue(path), !setup.leftLocal, setup.right, fullPath(setup.right, setup.rightRoot, path), run, request)
                    SyncActionType.DeleteLeft -> setup.left.delete(left.getValue(path).path).also { removeTree(left, path) }
                    SyncActionType.DeleteRight -> setup.right.delete(right.getValue(path).path).also { removeTree(right, path) }
                }
                when (action.type) {
                    SyncActionType.CopyToLeft, SyncActionType.CopyToRight -> {
                        draft.transferred++
                        draft.bytes += action.size
                    }
                    SyncActionType.DeleteLeft, SyncActionType.DeleteRight -> draft.deleted++
                    else -> Unit
                }
                report(run, request) { it.copy(filesTransferred = draft.transferred, filesDeleted = draft.deleted) }
            } catch (e: CancellationException) {
                failed += path
                break
            } catch (e: Exception) {
                AppLogger.w(logTag(this), e, "Sync step $action failed")
                failed += path
                draft.errors += "$path: ${e.message ?: e}"
            }
        }
        val synced = left.keys.filter { it in right && it !in failed }.map { path ->
            val l = left.getValue(path)
            val r = right.getValue(path)
            SyncedFileV2(0, setup.info.id, path, l.isFolder, l.modified, l.size, r.modified, r.size)
        }
        return synced + failed.mapNotNull { plan.state[it] }
    }

    /** Copies [file]; a file from a cloud side goes through a temp file first, so a broken download never reaches the target. */
    private fun copy(from: CloudClient, file: CloudFile, spool: Boolean, to: CloudClient, toPath: String, run: Run, request: Request): CloudFile {
        val temp = if (spool) fileProvider.createTempFile("sync", null) else null
        try {
            if (temp != null) from.openRead(file.path).use { Files.copy(it, temp.toPath(), StandardCopyOption.REPLACE_EXISTING) }
            val input = temp?.inputStream() ?: from.openRead(file.path)
            return ProgressInputStream(input) { bytes ->
                if (run.cancelled) throw CancellationException("Sync cancelled")
                reportTransfer(run, request, file, bytes)
            }.use { to.write(toPath, it, file.size, file.modified) }
        } finally {
            temp?.delete()
        }
    }

    private fun reportTransfer(run: Run, request: Request, file: CloudFile, bytes: Long) {
        val now = System.currentTimeMillis()
        if (now - run.lastReport < REPORT_INTERVAL_MS && bytes < file.size) return
        run.lastReport = now
        val info = run.progress.folderPair
        observer.setTransfer(TransferInfo(info, file.name, bytes, file.size))
        notificationHandler.showProgress(run.notificationId, NotificationType.TransferProgress(info, file.name, bytes, file.size)) {
            cancelSync(info)
        }
    }

    private fun report(run: Run, request: Request, change: (SyncProgress) -> SyncProgress) {
        run.progress = change(run.progress)
        observer.setRunning(listOf(run.progress))
        request.listener?.onProgress(run.progress)
        val total = run.progress.actionsTotal
        syncServiceManager.updateSyncState(true, if (total == 0) null else run.progress.actionsDone * 100 / total)
    }

    private fun fullPath(client: CloudClient, root: String, relative: String): String =
        relative.split('/').filter { it.isNotEmpty() }.fold(root) { folder, name -> client.childPath(folder, name) }

    private fun removeTree(side: MutableMap<String, CloudFile>, path: String) {
        side.keys.removeAll { it == path || it.startsWith("$path/") }
    }

    private fun scheduleNext(info: FolderPairInfo) {
        val jobId = info.scheduleJobId()
        scheduledJobsManager.cancelFolderPairSync(jobId)
        val next = if (!info.isEnabled()) null else core.schedules(info).filter { it.enabled }
            .mapNotNull { schedule -> nextRunTime(schedule)?.let { schedule to it } }.minByOrNull { it.second }
        observer.setUpcoming(info, next?.second)
        if (next != null) scheduledJobsManager.scheduleFolderPairSync(jobId, DateTime(next.second), jobId, next.first.id)
    }

    private fun unschedule(identifier: FolderPairIdentifier) {
        val jobId = if (identifier.version == 1) -(identifier.id + 1) else identifier.id
        scheduledJobsManager.cancelFolderPairSync(jobId)
        observer.removeUpcoming(identifier)
    }

    private fun nextRunTime(schedule: ScheduleV2): Long? = when {
        schedule.intervalMinutes > 0 -> System.currentTimeMillis() + schedule.intervalMinutes * 60_000L
        !schedule.cronExpression.isNullOrBlank() ->
            runCatching { CronExpression(schedule.cronExpression).getNextValidTimeAfter(Date())?.time }.getOrNull()
        else -> null
    }

    private fun setPending(info: FolderPairInfo, pending: Boolean) {
        when (info) {
            is FolderPairInfo.V1 -> folderPairRepository.getFolderPair(info.id)?.takeIf { it.hasPendingSync != pending }
                ?.let { folderPairRepository.upsertFolderPair(it.copy(hasPendingSync = pending)) }
            is FolderPairInfo.V2 -> folderPairRepositoryV2.getFolderPair(info.id)?.takeIf { it.hasPendingSync != pending }
                ?.let { folderPairRepositoryV2.upsertFolderPair(it.copy(hasPendingSync = pending)) }
        }
    }

    /** The counts of a run being logged. */
    private class LogDraft(
        val id: Int = 0,
        val start: Date,
        var end: Date? = null,
        var status: SyncStatus = SyncStatus.InProgress,
        var checked: Int = 0,
        var transferred: Int = 0,
        var deleted: Int = 0,
        var bytes: Long = 0,
        val errors: MutableList<String> = mutableListOf(),
    )

    private fun writeLog(info: FolderPairInfo, d: LogDraft): SyncLogInfo {
        val errors = d.errors.joinToString("\n").ifEmpty { null }
        return when (info) {
            is FolderPairInfo.V1 -> syncLogsRepo.upsertSyncLog(
                SyncLog(d.id, info.folderPair, d.status, d.start, d.end, d.checked, d.transferred, d.deleted, d.bytes, errors),
            ).toSyncLogInfo()
            is FolderPairInfo.V2 -> syncLogsRepoV2.upsertSyncLog(
                SyncLogV2(d.id, info.folderPair, d.status, d.start, d.end, d.checked, d.transferred, d.deleted, d.bytes, errors),
            ).toSyncLogInfo()
        }
    }

    /** Counts the bytes read and hands the running total to [onRead]. */
    private class ProgressInputStream(input: InputStream, private val onRead: (Long) -> Unit) : FilterInputStream(input) {
        private var total = 0L

        override fun read(): Int = super.read().also { if (it >= 0) onRead(++total) }

        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also {
            if (it > 0) {
                total += it
                onRead(total)
            }
        }
    }

    companion object {
        /** How many logs per pair [purgeLogs] keeps. */
        const val LOG_RETENTION_COUNT = 50
        private const val REPORT_INTERVAL_MS = 250L
    }
}

internal fun FolderPairInfo.isEnabled(): Boolean = when (this) {
    is FolderPairInfo.V1 -> folderPair.isEnabled
    is FolderPairInfo.V2 -> folderPair.isEnabled
}

internal fun FolderPairInfo.hasPendingSync(): Boolean = when (this) {
    is FolderPairInfo.V1 -> folderPair.hasPendingSync
    is FolderPairInfo.V2 -> folderPair.hasPendingSync
}
