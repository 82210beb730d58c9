/*
 * Tests three service flows against a real temporary database from DbTest: an automation manager
 * handling a scheduled event, the webhook manager sending a finished sync to a local HTTP server,
 * and configuration import. The automation test reads its results from a list of call strings
 * recorded by a proxy, and from the automation repositories. The webhook test blocks on a future
 * that the server's handler completes. The import test first feeds a file that must fail and
 * checks that nothing was written, then feeds a good file and checks what it added.
 */
package dk.ixmerex.foldersync.services

import com.sun.net.httpserver.HttpServer
import dk.ixmerex.android.foldersync.lib.database.repo.*
import dk.ixmerex.android.foldersync.lib.database.repo.automation.*
import dk.ixmerex.android.foldersync.lib.database.repo.v2.*
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.automation.AutomationManagerImpl
import dk.ixmerex.foldersync.automation.model.AutomationTrigger
import dk.ixmerex.foldersync.database.model.automation.*
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.SyncLogV2
import dk.ixmerex.foldersync.database.model.v2.WebhookV2
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.domain.models.toSyncLogInfo
import dk.ixmerex.foldersync.enums.SyncStatus
import dk.ixmerex.foldersync.eventbus.AppEvent
import dk.ixmerex.foldersync.eventbus.FolderSyncEventBus
import dk.ixmerex.foldersync.webhooks.WebhookManager
import dk.ixmerex.foldersync.webhooks.WebhookService
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.junit.Assert.*
import org.junit.Test
import retrofit2.Retrofit

class AutomationWebhookImportTest : DbTest() {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own bus; within the
     * webhook test, WebhookManager listens on the same bus the test posts to.
     */
    private val eventBus = FolderSyncEventBus()

    /**
     * Both sides use the local account and the right folder path is left at its default; the
     * helper only needs a stored pair with an id.
     */
    private fun pair(name: String) = pairsV2.upsertFolderPair(
        FolderPairV2(name = name, left = accounts.getLocalAccount(), leftFolderPath = "/a", right = accounts.getLocalAccount()),
    )

    @Test
    fun dueEventRunsItsSyncActionWritesItsLogAndIsRescheduledUnlessConditionsFail() {
        val events = OrmLiteAutomationEventsRepo(dao)
        val conditions = OrmLiteAutomationConditionsRepo(dao)
        val actions = OrmLiteAutomationActionsRepo(dao)
        val logs = OrmLiteAutomationEventLogsRepo(dao)
        val target = pair("target")
        // Every event made here gets the same six-field cron expression, with seconds first (03:00
        // daily), one DayOfWeek condition holding the given text and one SyncFolderPair action
        // aimed at target, so the two events differ only in their day list.
        fun event(days: String): AutomationEvent = events.upsertEvent(AutomationEvent(name = days, cronExpression = "0 0 3 * * ?")).also {
            conditions.upsertCondition(AutomationCondition(eventId = it.id, type = AutomationConditionType.DayOfWeek, value = days))
            actions.upsertAction(AutomationAction(eventId = it.id, type = AutomationActionType.SyncFolderPair, targetId = target.id))
        }
        // Lists all seven days, so the condition holds whichever day the test runs on.
        val due = event("1,2,3,4,5,6,7")
        val never = event("")
        // The recording stub appends each call as "name(arg1, arg2, …)", so the assertions below
        // match on the text of those calls.
        val calls = mutableListOf<String>()
        // The first stub records every call into calls. The other two stubs answer null to
        // everything, which stub turns into false, 0 or "" for Boolean, Int and String returns.
        val manager = AutomationManagerImpl(
            AutomationService(events, conditions, actions, logs), events, logs, conditions, actions, OrmLiteWebhooksRepo(dao),
            stub { name, args -> calls += "$name(${args.joinToString()})"; null }, pairsV2, OrmLiteSyncLogsRepoV2(dao), eventBus,
            stub { _, _ -> null }, stub { _, _ -> null },
        )

        manager.handleTrigger(AutomationTrigger.Schedule(due.id))
        // Only the first argument and the last two are pinned. For a target id of 5,
        // "scheduleFolderPairSync(5, X, 5, null)" passes whatever X is.
        assertTrue(calls.any { it.startsWith("scheduleFolderPairSync(${target.id}, ") && it.endsWith(", ${target.id}, null)") })
        val next = calls.last { it.startsWith("scheduleAutomationEvent(${due.id}, ") }
        // For "scheduleAutomationEvent(7, T)" this cuts at the first ", " and drops the closing
        // ")", leaving T. T must parse as a DateTime in the future, which holds only while the
        // time is the second and last argument.
        assertTrue(DateTime.parse(next.substringAfter(", ").removeSuffix(")")).isAfterNow)
        // single() also asserts that exactly one log was written for the run.
        assertEquals(AutomationLogStatus.Completed, logs.getLogs(due.id).single().status)
        assertNotNull(logs.getLogs(due.id).single().endTime)
        assertNotNull(events.getEvent(due.id)?.lastRun)

        calls.clear()
        manager.handleTrigger(AutomationTrigger.Schedule(never.id))
        assertEquals(AutomationLogStatus.ConditionsNotMet, logs.getLogs(never.id).single().status)
        assertTrue(calls.none { it.startsWith("scheduleFolderPairSync") })
    }

    @Test
    fun finishedSyncSendsThePairsWebhookWithTheResult() {
        // Completed by the server's handler with the request method and body, as in "PUT {...}".
        val received = CompletableFuture<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/hook") { ex ->
                val request = "${ex.requestMethod} ${ex.requestBody.readBytes().decodeToString()}"
                // Status 204 with length -1 sends no response body.
                ex.sendResponseHeaders(204, -1)
                ex.close()
                received.complete(request)
            }
            start()
        }
        try {
            val pair = pair("hooked")
            val webhooks = OrmLiteWebhooksRepoV2(dao)
            webhooks.upsertWebhook(WebhookV2(folderPairId = pair.id, url = "http://127.0.0.1:${server.address.port}/hook", method = "PUT"))
            val service = Retrofit.Builder().baseUrl("http://127.0.0.1/").build().create(WebhookService::class.java)
            WebhookManager(service, OrmLiteWebhooksRepo(dao), webhooks, eventBus).init()

            // The log is built in memory and never stored; it only supplies the result fields
            // carried in the event.
            val log = SyncLogV2(folderPair = pair, status = SyncStatus.Completed, filesTransferred = 3)
            assertTrue(eventBus.post(AppEvent.SyncFinished(pair.toFolderPairInfo(), log.toSyncLogInfo())))
            // Waits up to 10 seconds; if nothing arrives, get throws TimeoutException and the test
            // fails.
            val request = received.get(10, TimeUnit.SECONDS)
            // The request is passed as the assertion message, so a failure shows the whole method
            // and body.
            assertTrue(request, request.startsWith("PUT {"))
            assertTrue(request, request.contains("\"folderPairName\":\"hooked\"") && request.contains("\"status\":\"Completed\""))
            assertTrue(request, request.contains("\"filesTransferred\":3"))
        } finally {
            // Stopped in finally so the server's threads end even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun importAddsTheFilesAccountsAndFolderPairsAndNothingFromABadFile() {
        val service = ImportService(accounts, FolderPairService(pairsV2, eventBus))
        // Each call rewrites the same config.json with one Dropbox account named Cloud and one
        // folder pair whose right account is the given name.
        fun file(account: String) = File(dir, "config.json").apply {
            writeText(
                """{"accounts":[{"name":"Cloud","type":"Dropbox"}],
                "folderPairs":[{"name":"Docs","leftFolderPath":"/home/me/Docs","rightAccount":"$account","rightFolderPath":"/Docs","syncDirection":"ToRightFolder"}]}""",
            )
        }
        // The pair names an account that exists neither in the file nor in the database, so the
        // import throws.
        assertThrows(IllegalArgumentException::class.java) { service.importConfiguration(file("Nowhere")) }
        // Even the Cloud account from the failing file is not kept; a failed import leaves both
        // tables empty.
        assertTrue(accounts.getAccountsList().isEmpty() && pairsV2.getFolderPairs().isEmpty())

        // ImportResult(1, 1) matches the one account and one folder pair in the file.
        assertEquals(ImportResult(1, 1), service.importConfiguration(file("Cloud")))
        val cloud = accounts.getAccountsList().single()
        assertEquals("Cloud" to CloudClientType.Dropbox, cloud.name to cloud.type)
        val docs = pairsV2.getFolderPairs().single()
        // The file names no left account, and the pair's left side ends up on the local account.
        assertEquals(accounts.getLocalAccount().id, docs.left.id)
        assertEquals(cloud.id, docs.right.id)
        assertEquals("/Docs", docs.rightFolderPath)
    }
}
