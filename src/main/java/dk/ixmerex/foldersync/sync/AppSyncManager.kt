/*
 * Runs folder pair syncs one at a time. Every entry point wraps a pair in a Request and enqueues
 * it, and a single coroutine on the IO dispatcher drains the queue while workerActive is set. Each
 * sync reloads the pair, gets a setup from SyncCore and checks the restore, sync-disabled,
 * network, Wi-Fi and charging rules. It then analyzes a plan, carries out its actions through the
 * two sides' CloudClients and saves the resulting synced state in a transaction. Progress goes to
 * the observer, listener, taskbar and notifications, and scheduled jobs are set again after each
 * scheduled run and on event bus changes.
 */
package dk.ixmerex.foldersync.sync

import com.j256.ormlite.misc.TransactionManager
import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.android.foldersync.lib.database.DatabaseHelper
import dk.ixmerex.android.providers.file.FileProvider
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.SyncLog
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2
import dk.ixmerex.foldersync.database.model.v2.SyncLogV2
import dk.ixmerex.foldersync.database.model.v2.SyncedFileV2
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.SyncRuleRepository
import dk.ixmerex.foldersync.database.repo.SyncedFilesRepo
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
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository as FolderPairRepositoryV2
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo as SyncLogsRepoV2

/** The [SyncManager]: one worker takes queued pairs in turn, plans each through [SyncCore] and carries the plan out. */
class AppSyncManager(
    accountRepository: AccountRepository,
    private val folderPairRepository: FolderPairRepository,
    syncRuleRepository: SyncRuleRepository,
    syncedFilesRepo: SyncedFilesRepo,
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
    fileProvider: FileProvider,
) : SyncManager {
    /**
     * SyncCore receives the repositories and client factory it plans with; this class keeps only
     * those it uses itself.
     */
    private val core = SyncCore(
        accountRepository, folderPairRepository, syncRuleRepository, syncedFilesRepo,
        folderPairRepositoryV2, syncStateRepo, cloudClientFactory,
    )
    /**
     * SupervisorJob keeps a failing collector or worker coroutine from cancelling the others in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read and changed only inside synchronized(queue), and the observer's queued list is
     * refreshed after each change.
     */
    private val queue = ArrayDeque<Request>()
    /**
     * True from the moment a worker is launched until it finds the queue empty; it is only touched
     * under the queue lock, so at most one worker runs.
     */
    private var workerActive = false
    /**
     * Makes the event bus collector start only once, however often onUiActive is called.
     */
    private val listening = AtomicBoolean()
    /**
     * Keys of pairs whose running sync is held; carryOut waits between actions while its key is in
     * here.
     */
    private val paused = ConcurrentHashMap.newKeySet<FolderPairIdentifier>()

    /**
     * The request being synced, or null; volatile so isRunning and cancelSync on other threads see
     * the current one.
     */
    @Volatile
    private var current: Request? = null

    /** One queued sync and its state; [automatic] syncs obey "sync disabled". */
    private inner class Request(
        val info: FolderPairInfo,
        val automatic: Boolean = true,
        val schedule: ScheduleV2? = null,
        val ignoreNetwork: Boolean = false,
        val markPending: Boolean = automatic,
        val scheduled: Boolean = false,
        val listener: SyncProgressListener? = null,
    ) {
        /**
         * The pair's identifier, used to match queued, running and paused entries.
         */
        val key = info.key
        /**
         * Each request gets its own notification id, used for both transfer progress and the
         * finished notification.
         */
        val notificationId = notificationHandler.newId()
        var progress = SyncProgress(info)
        /**
         * Millisecond time of the last transfer report; kept per request, so the 250 ms limit
         * spans all files of one sync.
         */
        var lastReport = 0L

        /**
         * Set by cancelSync from another thread and checked between actions, during a pause and on
         * every read.
         */
        @Volatile
        var cancelled = false
    }

    override fun onUiActive() {
        if (listening.compareAndSet(false, true)) {
            scope.launch {
                eventBus.events.collect { event ->
                    runCatching {
                        // A changed scheduling configuration sets up that pair's next job again.
                        if (event is AppEvent.ConfigureScheduling) event.folderPair?.let { scheduleNext(it.toFolderPairInfo()) }
                        if (event is AppEvent.FolderPairDeleted) {
                            // jobId gives the same key that scheduling used, so the deleted pair's
                            // own job is cancelled.
                            scheduledJobsManager.cancelFolderPairSync(event.folderPair.jobId())
                            observer.removeUpcoming(event.folderPair)
                        }
                    }.onFailure { AppLogger.e(logTag(this@AppSyncManager), it, "Rescheduling failed") }
                }
            }
        }
        // Runs on every call: schedules each enabled pair's next sync and queues pairs still
        // marked pending, such as ones an earlier allow check refused.
        scope.launch {
            core.allPairs().filter { it.isEnabled() }.forEach { info ->
                runCatching { scheduleNext(info) }.onFailure { AppLogger.e(logTag(this@AppSyncManager), it, "Scheduling failed") }
                val pending = when (info) {
                    is FolderPairInfo.V1 -> info.folderPair.hasPendingSync
                    is FolderPairInfo.V2 -> info.folderPair.hasPendingSync
                }
                // Request(info) is automatic, so "sync disabled" still stops it.
                if (pending) enqueue(Request(info))
            }
        }
    }

    /**
     * wakeupOnWifi becomes markPending, so a refused sync leaves the pair pending for the next
     * onUiActive.
     */
    override fun syncAll(ignoreNetworkLimitations: Boolean, wakeupOnWifi: Boolean) = core.allPairs().filter { it.isEnabled() }
        .forEach { enqueue(Request(it, ignoreNetwork = ignoreNetworkLimitations, markPending = wakeupOnWifi)) }

    override fun syncFolderPair(folderPairId: Int, scheduleId: Int) {
        // The id from the job is matched through jobId, so a v1 pair with id 4 is found under -5.
        val info = core.allPairs().firstOrNull { it.key.jobId() == folderPairId }
            ?: return AppLogger.w(logTag(this), null, "Scheduled folder pair $folderPairId not found")
        // When no schedule has scheduleId the request carries none, and the Wi-Fi and charging
        // rules do not apply.
        enqueue(Request(info, schedule = core.schedules(info).firstOrNull { it.id == scheduleId }, scheduled = true))
    }

    override fun purgeLogs() {
        // The counts returned for every pair of both generations are summed for the log line.
        val deleted = folderPairRepository.getFolderPairs().sumOf { syncLogsRepo.deleteOldSyncLogs(it.id, LOG_RETENTION_COUNT) } +
            folderPairRepositoryV2.getFolderPairs().sumOf { syncLogsRepoV2.deleteOldSyncLogs(it.id, LOG_RETENTION_COUNT) }
        AppLogger.i(logTag(this), "Purged $deleted sync logs")
    }

    /**
     * Looks only at waiting requests; the running one has already left the queue.
     */
    override fun isQueued(info: FolderPairInfo) = synchronized(queue) { queue.any { it.key == info.key } }

    override fun isRunning(info: FolderPairInfo) = current?.key == info.key

    override fun isPaused(info: FolderPairInfo) = info.key in paused

    /**
     * Network need is unknown here, so the NoNetwork case never comes up; the restore,
     * sync-disabled, Wi-Fi and charging checks still apply.
     */
    override fun checkSyncAllowed(schedule: ScheduleV2, automatic: Boolean) = allowCheck(schedule, automatic, false, false)

    override fun startSync(folderPair: FolderPairV2, listener: SyncProgressListener?, schedule: ScheduleV2) =
        enqueue(Request(folderPair.toFolderPairInfo(), schedule = schedule, listener = listener))

    override fun startSyncWithSchedules(folderPair: FolderPairV2, schedules: List<ScheduleV2>) {
        // Only the first schedule that passes is used; when none passes, nothing is queued.
        schedules.firstOrNull { checkSyncAllowed(it, true) == SyncAllowCheck.Allowed }?.let { startSync(folderPair, null, it) }
    }

    /**
     * A manual sync: automatic is false, so "sync disabled" does not stop it, and markPending
     * defaults to false.
     */
    override fun syncNow(info: FolderPairInfo, listener: SyncProgressListener?) = enqueue(Request(info, false, listener = listener))

    override fun cancelSync(info: FolderPairInfo) {
        // The pause is cleared first, so a held running sync leaves its wait loop and sees the
        // cancel.
        paused -= info.key
        synchronized(queue) {
            queue.removeAll { it.key == info.key }
            observer.queued.value = queue.map { it.info }
        }
        // The running sync is not stopped at once; it ends at the next action, pause check or
        // read.
        current?.takeIf { it.key == info.key }?.cancelled = true
    }

    override fun pauseSync(info: FolderPairInfo) {
        paused += info.key
    }

    override fun resumeSync(info: FolderPairInfo) {
        paused -= info.key
    }

    /**
     * Checks run in order and the first match wins; during a restore the result is
     * RestoreInProgress even with the network down.
     */
    private fun allowCheck(schedule: ScheduleV2?, automatic: Boolean, ignoreNetwork: Boolean, needsNetwork: Boolean) = when {
        restoreManager.isRestoreInProgress() -> SyncAllowCheck.RestoreInProgress
        automatic && preferenceManager.getSyncDisabled() -> SyncAllowCheck.SyncDisabled
        // ignoreNetwork skips both network checks, but not the charging check.
        !ignoreNetwork && needsNetwork && !networkManager.isConnected() -> SyncAllowCheck.NoNetwork
        !ignoreNetwork && schedule?.requireWifi == true && !networkManager.isWifiConnected() -> SyncAllowCheck.WifiRequired
        schedule?.requireCharging == true && batteryStateManager.isOnBattery() -> SyncAllowCheck.ChargingRequired
        else -> SyncAllowCheck.Allowed
    }

    /** Queues [request] unless its pair already waits (a running pair may wait once more). */
    private fun enqueue(request: Request) {
        synchronized(queue) {
            // A pair already waiting is not queued twice; the running one is no longer in the
            // queue, so it can wait once more.
            if (queue.any { it.key == request.key }) return
            queue.addLast(request)
            observer.queued.value = queue.map { it.info }
            // A running worker will pick this request up; otherwise this call launches one.
            if (workerActive) return
            workerActive = true
        }
        scope.launch {
            while (true) {
                val next = synchronized(queue) {
                    queue.removeFirstOrNull().also {
                        // Cleared under the same lock that found the queue empty, so a later
                        // enqueue launches a new worker instead of leaving its request behind.
                        workerActive = it != null
                        observer.queued.value = queue.map { r -> r.info }
                    }
                } ?: break
                // A failing sync is logged, and the worker goes on with the next request.
                runCatching { sync(next) }.onFailure { AppLogger.e(logTag(this@AppSyncManager), it, "Sync of ${next.info.name} failed") }
                // A scheduled run, done or not, sets up the next one.
                if (next.scheduled) runCatching { core.reload(next.info)?.let(::scheduleNext) }
            }
        }
    }

    private fun sync(request: Request) {
        // The pair is reloaded so changes made since queuing apply; a pair no longer found is
        // skipped.
        val info = core.reload(request.info) ?: return
        // A disabled pair is skipped for automatic requests, while a manual sync still runs it.
        if (request.automatic && !info.isEnabled()) return
        // A setup failure is held here: the allow check then treats the pair as not needing
        // network, and getOrThrow inside the try turns it into a Failed log.
        val setup = runCatching { core.setup(info) }
        val allowed = allowCheck(request.schedule, request.automatic, request.ignoreNetwork, setup.getOrNull()?.needsNetwork == true)
        if (allowed != SyncAllowCheck.Allowed) {
            AppLogger.i(logTag(this), "Sync of ${info.name} not allowed: $allowed")
            if (request.markPending) setPending(info, true)
            return
        }
        // A v1 pair has no v2 folder pair here; writeLog turns the log into the v1 form for it.
        val log = SyncLogV2(folderPair = (info as? FolderPairInfo.V2)?.folderPair, createdDate = Date())
        // The first write gives the log its id, so the final write updates the same record.
        val started = writeLog(info, log).also { log.id = it.id }
        // Set only after the allow check, so a refused sync never shows as running.
        current = request
        keepAwakeService.acquire()
        eventBus.post(AppEvent.SyncStarted(info, started))
        try {
            // The cancel flag is passed as a lambda, so the current value is read each time.
            val plan = core.analyze(setup.getOrThrow()) { request.cancelled }
            log.filesChecked = plan.filesChecked
            report(request) { it.copy(filesChecked = plan.filesChecked, actionsTotal = plan.actions.size) }
            val state = carryOut(setup.getOrThrow(), plan, request, log)
            // The synced state is saved in one database transaction on the SyncedFileV2 DAO's
            // connection source.
            TransactionManager.callInTransaction(daoService.dao<SyncedFileV2, Int>(SyncedFileV2::class.java).connectionSource) {
                core.saveState(info, state)
            }
            // A cancel that ends the action loop early still saves the state reached, with status
            // Cancelled.
            log.status = when {
                request.cancelled -> SyncStatus.Cancelled
                log.errors != null -> SyncStatus.CompletedWithErrors
                else -> SyncStatus.Completed
            }
        } catch (e: CancellationException) {
            // A CancellationException reaching this point ends the sync as Cancelled without
            // saving state.
            log.status = SyncStatus.Cancelled
        } catch (e: Exception) {
            AppLogger.e(logTag(this), e, "Sync of ${info.name} failed")
            log.addError(e.message ?: e.toString())
            log.status = SyncStatus.Failed
        } finally {
            // Runs whatever the outcome, clearing running state, keep-awake and taskbar progress
            // before the final log is written.
            current = null
            keepAwakeService.release()
            syncServiceManager.updateSyncState(false, null)
            observer.running.value = emptyList()
            observer.transfer.value = null
            taskResultManager.removeResults(info)
        }
        log.endSyncTime = Date()
        val finished = writeLog(info, log)
        // A failed or cancelled sync leaves the pending flag as it was.
        if (log.status == SyncStatus.Completed || log.status == SyncStatus.CompletedWithErrors) setPending(info, false)
        notificationHandler.showFinished(request.notificationId, NotificationType.SyncFinished(info, finished))
        eventBus.post(AppEvent.SyncFinished(info, finished))
        request.listener?.onFinished(info, finished)
        // A failing database checkpoint is ignored.
        runCatching { databaseHelper.doCheckpoint() }
    }

    /** Carries out [plan]; returns the synced state to keep (a failed entry keeps its old one). */
    private fun carryOut(setup: SyncSetup, plan: SyncPlan, request: Request, log: SyncLogV2): List<SyncedFileV2> {
        // Mutable copies of both sides' file maps, updated as actions succeed, so the returned
        // state matches what now exists.
        val sides = plan.sides.map { HashMap(it) }
        val failed = HashSet<String>()
        for ((index, action) in plan.actions.withIndex()) {
            // Polls every 200 ms while paused and reports the pause each time; a cancel ends the
            // wait.
            while (request.key in paused && !request.cancelled) {
                report(request) { it.copy(paused = true) }
                Thread.sleep(200)
            }
            if (request.cancelled) break
            report(request) {
                it.copy(
                    paused = false, actionsDone = index, currentFile = action.path,
                    filesTransferred = log.filesTransferred, filesDeleted = log.filesDeleted,
                )
            }
            val path = action.path
            // The action type picks the side written to, with 0 for left and 1 for right; the
            // source is always the other side.
            val to = if (action.type.toLeft) 0 else 1
            val target = sides[to]
            val client = setup.clients[to]
            // The plan path starts with a slash, and each segment is joined onto the side's root
            // with that client's childPath; /a/b under root R gives childPath(childPath(R, "a"),
            // "b").
            val fullPath = path.substring(1).split('/').fold(setup.roots[to], client::childPath)
            try {
                when (action.type) {
                    SyncActionType.CreateFolderLeft, SyncActionType.CreateFolderRight -> target[path] = client.createFolder(fullPath)
                    SyncActionType.DeleteLeft, SyncActionType.DeleteRight -> {
                        client.delete(target.getValue(path).path)
                        // Deleting a folder also drops every entry below it from the side map:
                        // deleting /a removes /a and /a/x, but not /ab.
                        target.keys.removeAll { it == path || it.startsWith("$path/") }
                        log.filesDeleted++
                    }
                    else -> {
                        // getValue throws when the source entry is missing, which counts as a
                        // failed step.
                        val file = sides[1 - to].getValue(path)
                        // use closes the wrapped read stream once the write returns or throws.
                        target[path] = copy(setup.clients[1 - to], file, request)
                            .use { client.write(fullPath, it, file.size, file.modified) }
                        log.filesTransferred++
                        log.dataTransferred += file.size
                    }
                }
            } catch (e: Exception) {
                // A failed path keeps its earlier synced state instead of what the map now holds.
                failed += path
                // A cancel ends the loop without an error entry; any other failure is logged and
                // the next action runs.
                if (e is CancellationException) break
                AppLogger.w(logTag(this), e, "Sync step $action failed")
                log.addError("$path: ${e.message ?: e}")
            }
        }
        val (left, right) = sides
        // Only paths present on both sides and not failed get a fresh entry from both sides'
        // current size and time; failed paths get their entry from the plan's old state, and a
        // path on only one side gets none.
        return left.keys.filter { it in right && it !in failed }.map { path ->
            val l = left.getValue(path)
            val r = right.getValue(path)
            SyncedFileV2(0, setup.info.id, path, l.isFolder, l.modified, l.size, r.modified, r.size)
        } + failed.mapNotNull { plan.state[it] }
    }

    /** [file] opened on [from]; reading it reports the transfer (at most every 250 ms) and stops on cancel. */
    private fun copy(from: CloudClient, file: CloudFile, request: Request) = object : FilterInputStream(from.openRead(file.path)) {
        private var total = 0L

        // The cancel check follows each read, so a cancel stops the copy at the next buffer.
        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { count ->
            if (request.cancelled) throw CancellationException("Sync cancelled")
            // End of stream returns -1, which adds nothing to the total.
            total += count.coerceAtLeast(0)
            val now = System.currentTimeMillis()
            // The end-of-stream read always reports, so the last progress shows the full count.
            if (now - request.lastReport >= 250 || count < 0) {
                request.lastReport = now
                observer.transfer.value = TransferInfo(request.info, file.name, total, file.size)
                // Cancelling from the notification cancels the whole pair's sync.
                notificationHandler.showProgress(
                    request.notificationId, NotificationType.TransferProgress(request.info, file.name, total, file.size),
                ) { cancelSync(request.info) }
            }
        }
    }

    private fun report(request: Request, change: (SyncProgress) -> SyncProgress) {
        val progress = change(request.progress).also { request.progress = it }
        observer.running.value = listOf(progress)
        request.listener?.onProgress(progress)
        // Integer division: 3 of 8 actions gives 37 percent; before the plan's total is known the
        // percent is null.
        syncServiceManager.updateSyncState(true, if (progress.actionsTotal == 0) null else progress.actionsDone * 100 / progress.actionsTotal)
    }

    private fun scheduleNext(info: FolderPairInfo) {
        val jobId = info.key.jobId()
        // The old job is cancelled first, so a pair with no usable schedule ends up with no job.
        scheduledJobsManager.cancelFolderPairSync(jobId)
        // info.isEnabled is the same for every schedule, so a disabled pair gets no next time.
        val next = core.schedules(info).filter { it.enabled && info.isEnabled() }.mapNotNull { schedule ->
            when {
                // An interval counts from now, not from the last run: 15 minutes gives now plus
                // 900000 ms. An interval also wins over a cron expression on the same schedule.
                schedule.intervalMinutes > 0 -> System.currentTimeMillis() + schedule.intervalMinutes * 60_000L
                // A cron expression that does not parse, or has no later time, is skipped.
                !schedule.cronExpression.isNullOrBlank() ->
                    runCatching { CronExpression(schedule.cronExpression).getNextValidTimeAfter(Date())?.time }.getOrNull()
                else -> null
            }?.let { schedule to it }
        }.minByOrNull { it.second }
        // The earliest time over all schedules is kept, together with its schedule.
        observer.setUpcoming(info, next?.second)
        // The job id is both the job's key and the pair override, so the job syncs this same pair
        // with the chosen schedule.
        if (next != null) scheduledJobsManager.scheduleFolderPairSync(jobId, DateTime(next.second), jobId, next.first.id)
    }

    /**
     * Writes only when the flag actually changes, so an unchanged pair is not upserted.
     */
    private fun setPending(info: FolderPairInfo, pending: Boolean) = when (info) {
        is FolderPairInfo.V1 -> folderPairRepository.getFolderPair(info.id)?.takeIf { it.hasPendingSync != pending }
            ?.let { folderPairRepository.upsertFolderPair(it.copy(hasPendingSync = pending)) }
        is FolderPairInfo.V2 -> folderPairRepositoryV2.getFolderPair(info.id)?.takeIf { it.hasPendingSync != pending }
            ?.let { folderPairRepositoryV2.upsertFolderPair(it.copy(hasPendingSync = pending)) }
    }

    /** Stores [log] (v2 form while running) as a log of [info]'s generation. */
    private fun writeLog(info: FolderPairInfo, log: SyncLogV2) = when (info) {
        is FolderPairInfo.V1 -> syncLogsRepo.upsertSyncLog(
            with(log) {
                // The v2 log's fields are copied into a v1 SyncLog for a v1 pair, keeping the same
                // id.
                SyncLog(id, info.folderPair, status, createdDate, endSyncTime, filesChecked, filesTransferred, filesDeleted, dataTransferred, errors)
            },
        ).toSyncLogInfo()
        is FolderPairInfo.V2 -> syncLogsRepoV2.upsertSyncLog(log.copy()).toSyncLogInfo()
    }

    private fun SyncLogV2.addError(message: String) {
        // Errors stay one string with one message per line; with no earlier errors the message
        // stands alone.
        errors = listOfNotNull(errors, message).joinToString("\n")
    }

    companion object {
        /**
         * Passed as the count to deleteOldSyncLogs for every pair of both generations.
         */
        const val LOG_RETENTION_COUNT = 50
    }
}

/** The id of a pair's scheduled job: v2 ids as they are, v1 ids as -(id + 1), so -1 stays "none". */
private fun FolderPairIdentifier.jobId() = if (version == 1) -(id + 1) else id

/**
 * Joins the two generations' isEnabled flags so pairs can be filtered alike.
 */
private fun FolderPairInfo.isEnabled() = when (this) {
    is FolderPairInfo.V1 -> folderPair.isEnabled
    is FolderPairInfo.V2 -> folderPair.isEnabled
}

/**
 * Computed anew on each read from toFolderPairIdentifier.
 */
private val FolderPairInfo.key get() = toFolderPairIdentifier()
