/*
 * Drives AppSyncManager end to end on local folders in a temporary directory. It uses real OrmLite
 * repositories on a fresh database, cloud clients built by DesktopCloudClientFactory and
 * reflection proxies for preferences and scheduled jobs. sync starts syncNow and blocks until the
 * listener's onFinished completes a future, so each assertion reads a finished SyncLogInfo. The
 * tests cover every sync direction, whether deletions cross over, filters together with an
 * analyze-only task, and a v1 pair, plus log purging and scheduling on onUiActive. Each test gets
 * its own database, which tearDown closes and deletes.
 */
package dk.ixmerex.foldersync.sync

import dk.ixmerex.android.foldersync.lib.database.repo.*
import dk.ixmerex.android.foldersync.lib.database.repo.v2.*
import dk.ixmerex.android.providers.file.FileProviderImpl
import dk.ixmerex.foldersync.configuration.DesktopApiKeysManager
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.FolderPair
import dk.ixmerex.foldersync.database.model.v2.FilterV2
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2
import dk.ixmerex.foldersync.database.model.v2.SyncLogV2
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.SyncLogInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.enums.SyncFilterType
import dk.ixmerex.foldersync.enums.SyncStatus
import dk.ixmerex.foldersync.enums.SyncType
import dk.ixmerex.foldersync.eventbus.FolderSyncEventBus
import dk.ixmerex.foldersync.services.*
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import dk.ixmerex.foldersync.sync.observer.SyncProgress
import dk.ixmerex.foldersync.tasks.FolderSyncTaskManager
import dk.ixmerex.foldersync.tasks.FolderSyncTaskResultManager
import dk.ixmerex.storage.db.desktop.DatabaseHelperImpl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory

class AppSyncManagerTest {
    private val dir = createTempDirectory("sync").toFile()
    private val db = DatabaseHelperImpl(dir, "database", "test.db").apply { initDb() }
    private val dao = db.getDaoService()
    private val logs = OrmLiteSyncLogsRepo(dao)
    private val rules = OrmLiteSyncRulesRepo(dao)
    private val state = OrmLiteSyncedFilesRepo(dao)
    private val pairs = OrmLiteFolderPairsRepo(dao, rules, logs, state)
    private val pairsV2 = OrmLiteFolderPairsRepoV2(dao)
    private val accounts = OrmLiteAccountsRepo(dao, pairs, pairsV2, "Local filesystem")
    private val logsV2 = OrmLiteSyncLogsRepoV2(dao)
    private val stateV2 = OrmLiteSyncedFilesRepoV2(dao)
    /**
     * Answers false to getSyncDisabled and throws with the method name for any other call, so an
     * unexpected preference read fails the test with a readable message.
     */
    private val prefs = proxy<PreferenceManager> { name, _ -> if (name == "getSyncDisabled") false else error(name) }
    private val temp = FileProviderImpl(File(dir, "temp"))
    private val clients = DesktopCloudClientFactory(prefs, DesktopApiKeysManager(), accounts, temp, KmpEncryptionService(KmpEncryptionService.generateKey()))
    private val notifications = FolderSyncNotificationManager()
    private val handler = DesktopNotificationHandler(notifications)
    private val results = FolderSyncTaskResultManager()
    private val scheduled = CopyOnWriteArrayList<Pair<Int, Int?>>()
    /**
     * Each scheduleFolderPairSync call adds the pair (args[0], args[3]); every call returns null.
     */
    private val jobs = proxy<ScheduledJobsManager> { name, args ->
        if (name == "scheduleFolderPairSync") scheduled += args!![0] as Int to args[3] as Int?
        null
    }
    private val observer = FileSyncObserverService()
    private val manager = AppSyncManager(
        accounts, pairs, rules, state, logs, pairsV2, stateV2, logsV2, clients, prefs, FolderSyncEventBus(), handler,
        observer, jobs, DefaultSyncServiceManager(), DefaultKeepAwakeService(), DefaultBatteryStateManager(),
        DefaultNetworkManager(), DefaultRestoreManager(), dao, db, results, temp,
    )

    @After
    fun tearDown() {
        db.close()
        dir.deleteRecursively()
    }

    /**
     * Unlike stub in DbTest, this maps no null answer to a primitive default, and args stays null
     * for methods that take no arguments.
     */
    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, args -> answer(m.name, args) } as T

    /**
     * Creates missing parent folders first, so nested paths such as "sub/c.txt" can be written
     * directly.
     */
    private fun File.put(path: String, text: String) = resolve(path).apply { parentFile.mkdirs(); writeText(text) }

    private fun pair(direction: SyncDirection, deletions: Boolean = false): Triple<FolderPairInfo.V2, File, File> {
        // Folder names carry the direction and deletions flag, such as "lToRightFolderfalse", so
        // each loop pass in the tests below starts from empty folders.
        val (left, right) = listOf("l", "r").map { File(dir, "$it$direction$deletions").apply { mkdirs() } }
        val local = accounts.getLocalAccount()
        val saved = pairsV2.upsertFolderPair(
            FolderPairV2(name = "p", left = local, leftFolderPath = left.path, right = local, rightFolderPath = right.path,
                syncDirection = direction, syncDeletions = deletions),
        )
        return Triple(saved.toFolderPairInfo(), left, right)
    }

    /**
     * Waits up to 20 seconds; a TimeoutException fails the test.
     */
    private fun sync(info: FolderPairInfo): SyncLogInfo {
        val done = CompletableFuture<SyncLogInfo>()
        manager.syncNow(info, object : SyncProgressListener {
            override fun onProgress(progress: SyncProgress) = Unit
            override fun onFinished(folderPair: FolderPairInfo, syncLog: SyncLogInfo) { done.complete(syncLog) }
        })
        return done.get(20, TimeUnit.SECONDS)
    }

    @Test
    fun eachDirectionCopiesWhatItShouldAndAnUnchangedPairTransfersNothing() {
        for (direction in SyncDirection.entries) {
            val (info, left, right) = pair(direction)
            left.put("a.txt", "a")
            left.put("sub/c.txt", "c")
            right.put("b.txt", "b")
            val log = sync(info)
            // TwoWay makes both toRight and toLeft true; ToRightFolder only toRight; ToLeftFolder
            // only toLeft.
            val toRight = direction != SyncDirection.ToLeftFolder
            val toLeft = direction != SyncDirection.ToRightFolder
            assertEquals(toRight, right.resolve("a.txt").isFile && right.resolve("sub/c.txt").readText() == "c")
            assertEquals(toLeft, left.resolve("b.txt").isFile)
            assertEquals(SyncStatus.Completed, log.status)
            // Three files are checked in every direction: a.txt, sub/c.txt and b.txt.
            assertEquals(3, log.filesChecked)
            // For example, TwoWay gives 2 + 1 = 3, ToRightFolder gives 2 and ToLeftFolder gives 1.
            assertEquals((if (toRight) 2 else 0) + (if (toLeft) 1 else 0), log.filesTransferred)
            // A second sync of the now unchanged pair must transfer nothing.
            assertEquals(0, sync(info).filesTransferred)
            if (direction == SyncDirection.TwoWay) {
                // In TwoWay a change made only on the right must flow back to the left as one
                // transfer.
                right.put("a.txt", "changed")
                assertEquals(1, sync(info).filesTransferred)
                assertEquals("changed", left.resolve("a.txt").readText())
            }
        }
    }

    @Test
    fun aDeletionCrossesOverOnlyWithDeletionsOn() {
        for (deletions in listOf(false, true)) {
            val (info, left, right) = pair(SyncDirection.TwoWay, deletions)
            left.put("a.txt", "a")
            left.put("d/x.txt", "x")
            // The first sync puts a.txt and d/x.txt on the right, so the later deletions there act
            // on synced files.
            sync(info)
            right.resolve("a.txt").delete()
            right.resolve("d").deleteRecursively()
            val log = sync(info)
            assertEquals(!deletions, listOf(left, right).all { it.resolve("a.txt").isFile && it.resolve("d/x.txt").isFile })
            assertEquals(deletions, !left.resolve("a.txt").exists() && !left.resolve("d").exists())
            assertEquals(if (deletions) 2 else 0, log.filesDeleted)
        }
    }

    @Test
    fun anExcludedFileStaysPutAndAnalyzeOnlyPlans() {
        val (info, left, right) = pair(SyncDirection.ToRightFolder)
        // The extension rule "tmp" is expected to exclude x.TMP, despite the different case.
        // FolderNameEquals with "cache*" is expected to exclude the folder cache1.
        pairsV2.upsertFilter(FilterV2(folderPairId = info.id, type = SyncFilterType.FileExtension, stringValue = "tmp"))
        pairsV2.upsertFilter(FilterV2(folderPairId = info.id, type = SyncFilterType.FolderNameEquals, stringValue = "cache*"))
        left.put("keep.txt", "k")
        left.put("x.TMP", "t")
        left.put("cache1/y.txt", "y")

        // Built separately from AppSyncManager but sharing results, clients and handler, so its
        // findings show up in the same results and notifications.
        val tasks = FolderSyncTaskManager(accounts, pairs, rules, state, pairsV2, stateV2, clients, results, handler)
        val taskId = tasks.runAnalyzeTask(info)
        val finished = runBlocking {
            // Waits up to 20 seconds for the first emission that holds a notification.
            withTimeout(20_000) { notifications.notificationsFlow().first { it.notifications.isNotEmpty() } }
        }
        assertTrue(finished.notifications.single().let { it.id == taskId && it.type is NotificationType.AnalyzeSyncFinished })
        // Analysis plans exactly one action: copy /keep.txt to the right. The two excluded files
        // produce no action.
        assertEquals(listOf(SyncAction(SyncActionType.CopyToRight, "/keep.txt", 1)), results.results.value.single().actions)
        // An analyze task only plans and copies nothing.
        assertFalse(right.resolve("keep.txt").exists())

        sync(info)
        assertEquals(listOf("keep.txt"), right.list()!!.toList())
        assertTrue(left.resolve("x.TMP").isFile && left.resolve("cache1/y.txt").isFile)
        // After the real sync, the stored analyze result is expected to be gone.
        assertTrue(results.results.value.isEmpty())
    }

    @Test
    fun v1PairSyncsWritesLogsNotifiesSchedulesAndPurgeKeepsRetention() {
        val local = File(dir, "v1local").apply { put("f.txt", "f") }
        val remote = File(dir, "v1remote").apply { mkdirs() }
        val v1 = pairs.upsertFolderPair(
            FolderPair(name = "v1", account = accounts.getLocalAccount(), localFolder = local.path, remoteFolder = remote.path,
                syncType = SyncType.ToRemoteFolder),
        ).toFolderPairInfo()
        val log = sync(v1)
        assertTrue(remote.resolve("f.txt").isFile)
        assertEquals(SyncStatus.Completed, logs.getLastSyncLog(v1.id)?.status)
        // Takes the first emission of the flow and expects it to hold exactly one SyncFinished
        // notification for this sync's log.
        val notification = runBlocking { notifications.notificationsFlow().first() }.notifications.single()
        assertEquals(log.id, (notification.type as NotificationType.SyncFinished).syncLogId)

        // Only the FolderPairInfo is needed from the triple.
        val (info) = pair(SyncDirection.TwoWay)
        sync(info)
        assertEquals(1, logsV2.getSyncLogs(info.id).size)
        // Together with the log from the sync above, this makes LOG_RETENTION_COUNT + 6 logs, and
        // purgeLogs must trim them to exactly LOG_RETENTION_COUNT.
        repeat(AppSyncManager.LOG_RETENTION_COUNT + 5) { logsV2.upsertSyncLog(SyncLogV2(folderPair = info.folderPair, status = SyncStatus.Completed)) }
        manager.purgeLogs()
        assertEquals(AppSyncManager.LOG_RETENTION_COUNT, logsV2.getSyncLogs(info.id).size)

        // Matches what the jobs proxy records: the pair id from args[0] and the schedule id from
        // args[3].
        val expected = info.id to pairsV2.upsertSchedule(ScheduleV2(folderPairId = info.id, intervalMinutes = 60)).id
        manager.onUiActive()
        // Polls up to 10 seconds, so the scheduling may happen off the test thread after
        // onUiActive returns.
        val deadline = System.currentTimeMillis() + 10_000
        while (expected !in scheduled && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(expected in scheduled)
        assertEquals(info.id, observer.upcoming.value.single().folderPair.id)
    }
}
