/*
 * Runs the OrmLite repositories against a real SQLite file in a fresh temp folder. It checks table
 * creation, upserts, ordering, cascading deletes, and encrypted backup and restore. JUnit builds a
 * new instance per test, so each test gets its own database. All repositories share the helper's
 * DaoService, so they see the same rows. tearDown closes the helper and then deletes the folder.
 */
package dk.ixmerex.android.foldersync.lib.database

import dk.ixmerex.android.foldersync.lib.database.repo.*
import dk.ixmerex.android.foldersync.lib.database.repo.automation.*
import dk.ixmerex.android.foldersync.lib.database.repo.v2.*
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.android.providers.file.FileProviderImpl
import dk.ixmerex.foldersync.database.model.*
import dk.ixmerex.foldersync.database.model.automation.*
import dk.ixmerex.foldersync.database.model.v2.*
import dk.ixmerex.foldersync.encryption.JavaFileEncryptionHelper
import dk.ixmerex.foldersync.enums.SyncStatus
import dk.ixmerex.foldersync.enums.UiSortingType
import dk.ixmerex.storage.db.desktop.DatabaseHelperImpl
import java.io.File
import javax.crypto.AEADBadTagException
import kotlin.io.path.createTempDirectory
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class OrmLiteDatabaseTest {
    private val dir = createTempDirectory("db").toFile()
    /**
     * initDb runs while the fields are set up, so each test starts with all tables present and
     * empty.
     */
    private val helper = DatabaseHelperImpl(dir, "database", "test.db").apply { initDb() }
    private val dao = helper.getDaoService()
    private val logs = OrmLiteSyncLogsRepo(dao)
    private val pairs = OrmLiteFolderPairsRepo(dao, OrmLiteSyncRulesRepo(dao), logs, OrmLiteSyncedFilesRepo(dao))
    private val pairsV2 = OrmLiteFolderPairsRepoV2(dao)
    /**
     * The string is the name the local account receives, which accountsSettingsAndFavorites
     * checks.
     */
    private val accounts = OrmLiteAccountsRepo(dao, pairs, pairsV2, "Local filesystem")
    private val logsV2 = OrmLiteSyncLogsRepoV2(dao)

    @After
    fun tearDown() {
        helper.close()
        dir.deleteRecursively()
    }

    /**
     * The unchecked cast lets one helper count the rows of any entity class.
     */
    private fun count(clazz: Class<*>) = dao.dao<Any, Any>(clazz as Class<Any>).countOf()

    /**
     * Each call stores a new Dropbox account as left and uses the local account as right. It
     * returns the stored pair, with its id set.
     */
    private fun pairV2(name: String) = pairsV2.upsertFolderPair(
        FolderPairV2(
            name = name,
            left = accounts.upsertAccount(Account(name = "Box", type = CloudClientType.Dropbox)),
            right = accounts.getLocalAccount(),
        ),
    )

    @Test
    fun initDbCreatesFileAndTablesInWalMode() {
        assertTrue(File(dir, "database/test.db").isFile)
        val raw = dao.dao<Setting, String>(Setting::class.java)
        val tables = raw.queryRaw("SELECT name FROM sqlite_master WHERE type = 'table'").results.map { it[0] }
        assertTrue(tables.containsAll(listOf("accounts", "folderpairs_v2", "synclogs_v2", "automation_event_logs")))
        // "wal" shows that the journal_mode option in the helper's connection URL took effect.
        assertEquals("wal", raw.queryRaw("PRAGMA journal_mode").firstResult[0])
    }

    @Test
    fun accountsSettingsAndFavorites() {
        val local = accounts.getLocalAccount()
        assertEquals("Local filesystem", local.name)
        // Asking twice gives the same id, so the local account is made once and then reused.
        assertEquals(local.id, accounts.getLocalAccount().id)
        val b = accounts.upsertAccount(Account(name = "b", type = CloudClientType.Dropbox))
        accounts.upsertAccount(Account(name = "A", type = CloudClientType.Dropbox))
        assertEquals(listOf("A", "b"), accounts.getAccountsList(false, UiSortingType.AlphabeticalAsc).map { it.name })
        // With false the list holds only "A" and "b". With true it also holds the local account,
        // which makes 3.
        assertEquals(3, accounts.getAccountsList(true).size)
        accounts.upsertAccount(b.copy(name = "c"))
        assertEquals("c", accounts.getAccount(b.id)?.name)
        pairs.upsertFolderPair(FolderPair(name = "p", account = b))
        pairV2("q").let { pairsV2.upsertFolderPair(it.copy(right = b)) }
        // Deleting the account also removes the v1 pair and the v2 pair that use it, so both
        // counts end at zero.
        accounts.deleteAccount(b)
        assertNull(accounts.getAccount(b.id))
        assertEquals(0L, count(FolderPair::class.java) + count(FolderPairV2::class.java))

        val settings = OrmLiteSettingsRepo(dao)
        settings.upsert(Setting("key", "1"))
        settings.upsert(Setting("key", "2"))
        assertEquals("2", settings.getByName("key")?.value)
        val favorites = OrmLiteFavoritesRepo(dao)
        val f = favorites.upsertFavorite(Favorite(name = "docs", path = "/docs"))
        assertEquals("/docs", favorites.getFavorite(f.id)?.path)
        favorites.deleteFavorite(f)
        assertTrue(favorites.getFavorites().isEmpty())
    }

    @Test
    fun v1PairDeleteCascades() {
        val pair = pairs.upsertFolderPair(FolderPair(name = "p", account = accounts.getLocalAccount()))
        // This pair has no account. Its log must survive the first pair's deletion.
        val other = pairs.upsertFolderPair(FolderPair(name = "o"))
        pairs.upsertSchedule(Schedule(folderPairId = pair.id, intervalMinutes = 5))
        OrmLiteSyncRulesRepo(dao).upsertSyncRule(SyncRule(folderPairId = pair.id, stringValue = "*.tmp"))
        logs.upsertSyncLog(SyncLog(folderPair = pair))
        // The quote in the path checks that lookup by path copes with it.
        OrmLiteSyncedFilesRepo(dao).upsertSyncedFile(SyncedFile(folderPairId = pair.id, path = "a'b.txt"))
        OrmLiteWebhooksRepo(dao).upsertWebhook(Webhook(folderPairId = pair.id, url = "http://x"))
        logs.upsertSyncLog(SyncLog(folderPair = other))
        assertEquals("a'b.txt", OrmLiteSyncedFilesRepo(dao).getSyncedFile(pair.id, "a'b.txt")?.path)
        assertEquals(listOf(pair.id), pairs.getFolderPairsForAccount(accounts.getLocalAccount().id).map { it.id })
        pairs.upsertFolderPair(pair.copy(isEnabled = false))
        assertFalse(pairs.getFolderPair(pair.id)!!.isEnabled)
        pairs.deleteFolderPair(pair)
        // Deleting a v1 pair removes its schedules, rules, synced files and webhooks, and its log
        // goes with it.
        listOf(Schedule::class.java, SyncRule::class.java, SyncedFile::class.java, Webhook::class.java)
            .forEach { assertEquals(0L, count(it)) }
        assertEquals(listOf(other.id), logs.getLatestSyncLogs(10).map { it.folderPair?.id })
        assertEquals(listOf(other.id), pairs.getFolderPairs().map { it.id })
    }

    @Test
    fun v2PairsWithFiltersSchedulesLogsStateAndWebhooks() {
        val pair = pairV2("p")
        assertEquals(CloudClientType.LocalStorage, pairsV2.getFolderPair(pair.id)!!.right.type)
        assertEquals(listOf(pair.id), pairsV2.getFolderPairsForAccount(pair.left.id).map { it.id })
        val schedule = pairsV2.upsertSchedule(ScheduleV2(folderPairId = pair.id, intervalMinutes = 15))
        pairsV2.upsertSchedule(schedule.copy(intervalMinutes = 30))
        assertEquals(30, pairsV2.getSchedule(schedule.id)?.intervalMinutes)
        pairsV2.upsertFilter(FilterV2(folderPairId = pair.id, stringValue = "*.bak"))
        val webhooks = OrmLiteWebhooksRepoV2(dao)
        webhooks.upsertWebhook(WebhookV2(folderPairId = pair.id, url = "http://x"))
        val state = OrmLiteSyncedFilesRepoV2(dao)
        state.upsertSyncedFile(SyncedFileV2(folderPairId = pair.id, path = "x/y"))

        // Four completed logs, then one with no status that counts as unfinished.
        val ids = (1..4).map { logsV2.upsertSyncLog(SyncLogV2(folderPair = pair, status = SyncStatus.Completed)).id }
        val stuck = logsV2.upsertSyncLog(SyncLogV2(folderPair = pair))
        // Turns the unfinished log into Failed.
        logsV2.resetFailedSyncLogs()
        assertEquals(SyncStatus.Failed, logsV2.getSyncLog(stuck.id)?.status)
        // Five logs kept to 3 deletes the 2 oldest, ids[0] and ids[1], and returns that count.
        assertEquals(2, logsV2.deleteOldSyncLogs(pair.id, 3))
        // Logs come newest first: the stuck log, then ids[3], then ids[2].
        assertEquals(listOf(stuck.id, ids[3], ids[2]), logsV2.getSyncLogs(pair.id).map { it.id })
        assertEquals(stuck.id, logsV2.getLastSyncLog(pair.id)?.id)

        pairsV2.deleteFolderPair(pair)
        assertNull(pairsV2.getFolderPair(pair.id))
        // Deleting a v2 pair takes its schedules, filters, logs, webhooks and synced-file state
        // with it.
        assertTrue(pairsV2.getSchedules(pair.id).isEmpty() && pairsV2.getFilters(pair.id).isEmpty())
        assertTrue(logsV2.getLatestSyncLogs(10).isEmpty() && webhooks.getWebhooks(pair.id).isEmpty())
        assertTrue(state.getSyncedFiles(pair.id).isEmpty())
    }

    @Test
    fun automationEventDeleteCascades() {
        val events = OrmLiteAutomationEventsRepo(dao)
        val actions = OrmLiteAutomationActionsRepo(dao)
        val eventLogs = OrmLiteAutomationEventLogsRepo(daoService = dao)
        val event = events.upsertEvent(AutomationEvent(name = "nightly", cronExpression = "0 0 2 * * ?"))
        OrmLiteAutomationConditionsRepo(dao).upsertCondition(AutomationCondition(eventId = event.id))
        actions.upsertAction(AutomationAction(eventId = event.id, sortIndex = 2))
        val backup = AutomationAction(eventId = event.id, type = AutomationActionType.BackupDatabase, sortIndex = 1)
        actions.upsertAction(backup)
        // The sortIndex 1 action was stored second but is listed first, so actions come in
        // sortIndex order.
        assertEquals(AutomationActionType.BackupDatabase, actions.getActions(event.id).first().type)
        val first = eventLogs.upsertLog(AutomationEventLog(eventId = event.id))
        eventLogs.upsertLog(first.copy(status = AutomationLogStatus.Completed))
        val second = eventLogs.upsertLog(AutomationEventLog(eventId = event.id))
        // Logs of one event come newest first. The status update on the first log was stored in
        // place, not as a new row.
        assertEquals(listOf(second.id, first.id), eventLogs.getLogs(event.id).map { it.id })
        assertEquals(AutomationLogStatus.Completed, eventLogs.getAllLogs().last().status)
        events.upsertEvent(event.copy(enabled = false))
        assertFalse(events.getEvent(event.id)!!.enabled)
        events.deleteEvent(event)
        assertTrue(events.getEvents().isEmpty() && actions.getActions(event.id).isEmpty())
        // Deleting the event also removes its conditions, actions and logs.
        assertEquals(0L, count(AutomationCondition::class.java) + count(AutomationEventLog::class.java))
    }

    @Test
    fun backupRestoresRowsAndWrongPasswordIsRefused() {
        val temp = File(dir, "temp")
        val backups = FileProviderImpl(temp).let {
            DatabaseBackupServiceImpl(it, helper, JavaFileEncryptionHelper(), helper.databaseFile, temp)
        }
        val kept = pairV2("kept")
        val backup = backups.backupDatabase(File(dir, "out").apply { mkdirs() }, "pw")
        pairsV2.deleteFolderPair(kept)
        pairV2("after")
        // A wrong password fails the GCM tag check, and the next line shows the live database was
        // left as it was.
        assertThrows(AEADBadTagException::class.java) { backups.restoreDatabase(backup, "wrong") }
        assertEquals(listOf("after"), pairsV2.getFolderPairs().map { it.name })
        backups.restoreDatabase(backup, "pw")
        // The correct password brings back exactly the rows present at backup time. "kept" returns
        // equal in every field, and "after" is gone.
        assertEquals(listOf(kept), pairsV2.getFolderPairs())
        // The local account after restore is the same row the restored pair points to.
        assertEquals(kept.right, accounts.getLocalAccount())
    }
}
