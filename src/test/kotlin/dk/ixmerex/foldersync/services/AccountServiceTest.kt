/*
 * Signs in an account of the cloud type through a local cloud server that serves files from a
 * directory, then syncs a folder pair against it. startLogin hands the authorization URL to
 * openBrowser, which fetches it with OkHttp. The loopback receiver passes the code it gets to
 * handleAuthCallback, and the service stores the token and moves loginState to LoggedIn. System
 * properties route the API, content and auth URLs for the account type to the cloud server, and
 * both servers stop after each test.
 */
package dk.ixmerex.foldersync.services

import dk.ixmerex.android.foldersync.lib.database.repo.v2.*
import dk.ixmerex.android.providers.client.AppContextProviderImpl
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.android.providers.file.FileProviderImpl
import dk.ixmerex.foldersync.configuration.DesktopApiKeysManager
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.SyncLogInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.enums.SyncStatus
import dk.ixmerex.foldersync.eventbus.FolderSyncEventBus
import dk.ixmerex.foldersync.sync.AppSyncManager
import dk.ixmerex.foldersync.sync.SyncProgressListener
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import dk.ixmerex.foldersync.sync.observer.SyncProgress
import dk.ixmerex.foldersync.tasks.FolderSyncTaskResultManager
import dk.ixmerex.kotlin.utils.helpers.UrlQueryParser
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.http4k.core.Method
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.routing.bind
import org.http4k.routing.routes
import org.http4k.server.Jetty
import org.http4k.server.asServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.servers.startCloudStandIn

/** A Dropbox-type account signs in through the cloud stand-in and a loopback receiver like AppState's, then syncs. */
class AccountServiceTest : DbTest() {
    /**
     * Files under dir/cloud are what the account sees, so tests create folders and files there to
     * appear in listings and syncs.
     */
    private val cloud = startCloudStandIn(0, File(dir, "cloud"))
    private val keys = DesktopApiKeysManager()
    /**
     * Only these three flags can be read, and all are false; any other preference call throws,
     * naming the member.
     */
    private val prefs = stub<PreferenceManager> { name, _ ->
        if (name in setOf("getSyncDisabled", "getLoggingHttpBody", "getUseSystemKeyStore")) false
        else throw UnsupportedOperationException(name)
    }
    private val temp = FileProviderImpl(File(dir, "temp"))
    private val clients = DesktopCloudClientFactory(prefs, keys, accounts, temp, KmpEncryptionService("k"))
    private val browser = OkHttpClient()
    /**
     * openBrowser fetches the URL with OkHttp, which follows redirects by default, and closes the
     * response. runCatching swallows a failed request.
     */
    private val service = AccountService(
        accounts, keys, clients, AppContextProviderImpl(false, false), AppAuthCallbackService { error("no PIN") },
        openBrowser = { url -> runCatching { browser.newCall(Request.Builder().url(url).build()).execute().close() } },
    )
    /**
     * Reads code, hostname, error and error_description from the query and hands them to the
     * service; a missing code becomes an empty string.
     */
    private val loopback = routes(
        "/" bind Method.GET to { request ->
            val query = UrlQueryParser.parseQueryString(request.uri.query)
            service.handleAuthCallback(
                AuthCallbackData(query["code"].orEmpty(), query["hostname"], query["error"], query["error_description"], null),
            )
            Response(Status.OK)
        },
    ).asServer(Jetty(0)).start()

    /**
     * Runs at construction, before any test builds a client. The properties route each URL to the
     * cloud server, and setLoopbackAddress gives the keys manager the receiver's address.
     */
    init {
        listOf("apiUrl", "contentUrl", "authUrl")
            .forEach { System.setProperty("foldersync.dropbox.$it", "http://127.0.0.1:${cloud.port()}") }
        keys.setLoopbackAddress("http://127.0.0.1:${loopback.port()}")
    }

    @After
    fun stopServers() {
        loopback.stop()
        cloud.stop()
    }

    private fun newAccount() = accounts.upsertAccount(Account(name = "Cloud", type = CloudClientType.Dropbox))

    /**
     * Starts the login and waits up to ten seconds for the first state that is not InProgress,
     * which must be LoggedIn for this account. The account is then read back so its stored token
     * is visible.
     */
    private fun signedIn(account: Account): Account = runBlocking {
        service.startLogin(account)
        val state = withTimeout(10_000) { service.loginState.first { it !is LoginState.InProgress } }
        assertEquals(LoginState.LoggedIn(account.id), state)
        accounts.getAccount(account.id)!!
    }

    @Test
    fun signInTradesTheCallbackCodeForAStoredToken() = runBlocking {
        val account = newAccount()
        // Before sign-in the account has no token, so the connection test fails.
        assertTrue(service.testConnection(account).isFailure)
        val stored = signedIn(account)
        assertFalse(stored.accessToken.isNullOrEmpty())
        assertTrue(service.testConnection(stored).isSuccess)
        File(dir, "cloud/docs").mkdirs()
        File(dir, "cloud/a.txt").writeText("a")
        // Only the folder is listed; a.txt at the same level is left out.
        assertEquals(listOf("docs"), service.listFolders(stored).map { it.name })
    }

    @Test
    fun callbackErrorFailsTheSignInWithItsMessage() {
        val account = newAccount()
        // A LocalStorage copy of the account cannot start this sign-in, so the state fails at
        // once.
        service.startLogin(account.copy(type = CloudClientType.LocalStorage))
        assertTrue(service.loginState.value is LoginState.Failed)
        keys.setLoopbackAddress("http://127.0.0.1:1") // the browser never comes back with a code
        service.startLogin(account)
        // The callback is delivered by hand with an error and a description. The description
        // becomes the Failed message, and no token is stored.
        service.handleAuthCallback(AuthCallbackData("", null, "access_denied", "The user said no", null))
        assertEquals(LoginState.Failed(account.id, "The user said no"), service.loginState.value)
        assertEquals(null, accounts.getAccount(account.id)!!.accessToken)
    }

    @Test
    fun pairOfALocalFolderAndTheCloudAccountSyncsBothWays() {
        val account = signedIn(newAccount())
        val manager = AppSyncManager(
            accounts, pairs, rules, state, logs, pairsV2, OrmLiteSyncedFilesRepoV2(dao), OrmLiteSyncLogsRepoV2(dao),
            clients, prefs, FolderSyncEventBus(), DesktopNotificationHandler(FolderSyncNotificationManager()),
            FileSyncObserverService(), stub<ScheduledJobsManager> { _, _ -> null }, DefaultSyncServiceManager(),
            DefaultKeepAwakeService(), DefaultBatteryStateManager(), DefaultNetworkManager(), DefaultRestoreManager(),
            dao, db, FolderSyncTaskResultManager(), temp,
        )
        // Runs one sync and blocks until onFinished hands over its log; it fails after twenty
        // seconds.
        fun sync(info: FolderPairInfo): SyncLogInfo {
            val done = CompletableFuture<SyncLogInfo>()
            manager.syncNow(info, object : SyncProgressListener {
                override fun onProgress(progress: SyncProgress) = Unit
                override fun onFinished(folderPair: FolderPairInfo, syncLog: SyncLogInfo) { done.complete(syncLog) }
            })
            return done.get(20, TimeUnit.SECONDS)
        }
        val local = File(dir, "local").apply { mkdirs() }
        local.resolve("a.txt").writeText("from here")
        File(dir, "cloud/Pair/sub").mkdirs()
        File(dir, "cloud/Pair/sub/b.txt").writeText("from the cloud")
        val info = pairsV2.upsertFolderPair(
            FolderPairV2(name = "p", left = accounts.getLocalAccount(), leftFolderPath = local.path, right = account, rightFolderPath = "/Pair"),
        ).toFolderPairInfo()

        // The first sync copies each side's file to the other, including the cloud subfolder.
        assertEquals(SyncStatus.Completed, sync(info).status)
        assertEquals("from here", File(dir, "cloud/Pair/a.txt").readText())
        assertEquals("from the cloud", local.resolve("sub/b.txt").readText())
        File(dir, "cloud/Pair/a.txt").writeText("changed in the cloud")
        // After the cloud copy changes, the second sync transfers just that one file back to the
        // local folder.
        assertEquals(1, sync(info).filesTransferred)
        assertEquals("changed in the cloud", local.resolve("a.txt").readText())
    }
}
