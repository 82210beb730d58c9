package dk.ixmerex.foldersync.services

import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteAccountsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteFolderPairsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncLogsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncRulesRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncedFilesRepo
import dk.ixmerex.android.foldersync.lib.database.repo.v2.OrmLiteFolderPairsRepoV2
import dk.ixmerex.android.providers.client.AppContextProviderImpl
import dk.ixmerex.android.providers.dropbox.DropboxClient
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.configuration.DesktopApiKeysManager
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.kotlin.utils.helpers.UrlQueryParser
import dk.ixmerex.storage.db.desktop.DatabaseHelperImpl
import kotlin.io.path.createTempDirectory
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

/** Browser sign-in of a Dropbox-type account against the cloud stand-in, through a loopback receiver as AppState's. */
class AccountServiceTest {
    private val dir = createTempDirectory("accounts").toFile()
    private val db = DatabaseHelperImpl(dir, "database", "test.db").apply { initDb() }
    private val dao = db.getDaoService()
    private val accounts = OrmLiteAccountsRepo(
        dao,
        OrmLiteFolderPairsRepo(dao, OrmLiteSyncRulesRepo(dao), OrmLiteSyncLogsRepo(dao), OrmLiteSyncedFilesRepo(dao)),
        OrmLiteFolderPairsRepoV2(dao),
        "Local filesystem",
    )
    private val cloud = startCloudStandIn(0, dir.resolve("cloud"))
    private val keys = DesktopApiKeysManager()
    private val provider = AppContextProviderImpl(loggingHttpBody = false, useSystemKeyStore = false)
    private val browser = OkHttpClient()
    private val service = AccountService(
        accounts, keys, object : CloudClientFactory {
            override fun getClient(account: Account) = DropboxClient(account, provider)
        },
        provider, AppAuthCallbackService { error("no PIN here") },
        openBrowser = { url -> runCatching { browser.newCall(Request.Builder().url(url).build()).execute().close() } },
    )
    private val loopback = routes(
        "/" bind Method.GET to { request ->
            val query = UrlQueryParser.parseQueryString(request.uri.query)
            service.handleAuthCallback(
                AuthCallbackData(query["code"].orEmpty(), query["hostname"], query["error"], query["error_description"], null),
            )
            Response(Status.OK)
        },
    ).asServer(Jetty(0)).start()

    init {
        listOf("apiUrl", "contentUrl", "authUrl")
            .forEach { System.setProperty("foldersync.dropbox.$it", "http://127.0.0.1:${cloud.port()}") }
        keys.setLoopbackAddress("http://127.0.0.1:${loopback.port()}")
    }

    @After
    fun tearDown() {
        loopback.stop()
        cloud.stop()
        db.close()
        dir.deleteRecursively()
    }

    private fun newAccount() = accounts.upsertAccount(Account(name = "Cloud", type = CloudClientType.Dropbox))

    @Test
    fun signInTradesTheCallbackCodeForAStoredToken() = runBlocking {
        val account = newAccount()
        assertTrue(service.testConnection(account).isFailure)
        service.startLogin(account)
        val state = withTimeout(10_000) { service.loginState.first { it !is LoginState.InProgress } }
        assertEquals(LoginState.LoggedIn(account.id), state)
        val stored = accounts.getAccount(account.id)!!
        assertFalse(stored.accessToken.isNullOrEmpty())
        assertTrue(service.testConnection(stored).isSuccess)
        assertTrue(service.listFolders(stored).isEmpty())
    }

    @Test
    fun callbackErrorFailsTheSignInWithItsMessage() = runBlocking {
        val account = newAccount()
        service.startLogin(account.copy(type = CloudClientType.LocalStorage))
        assertTrue(service.loginState.value is LoginState.Failed)
        keys.setLoopbackAddress("http://127.0.0.1:1") // the browser never comes back with a code
        service.startLogin(account)
        service.handleAuthCallback(AuthCallbackData("", null, "access_denied", "The user said no", null))
        assertEquals(LoginState.Failed(account.id, "The user said no"), service.loginState.value)
        assertEquals(null, accounts.getAccount(account.id)!!.accessToken)
    }
}
