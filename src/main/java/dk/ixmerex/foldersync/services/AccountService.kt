package dk.ixmerex.foldersync.services

import dk.ixmerex.android.providers.client.AppContextProvider
import dk.ixmerex.android.providers.dropbox.DropboxLogin
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.configuration.ApiKeysManager
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The same service under the names the file selector and other screens use. */
typealias AccountService2 = AccountService
typealias AccountService3 = AccountService

/** An OAuth callback as the loopback server or the deep link received it. */
data class AuthCallbackData(
    val codeOrToken: String,
    val hostname: String?,
    val error: String?,
    val errorDescription: String?,
    val errorUri: String?,
)

/** Where the current browser sign-in stands, for the account screen. */
sealed interface LoginState {
    data object Idle : LoginState

    data class InProgress(val accountId: Int) : LoginState

    data class LoggedIn(val accountId: Int) : LoginState

    data class Failed(val accountId: Int, val message: String) : LoginState
}

/**
 * Accounts' sign-in and reach: a cloud account's browser sign-in, completed from the loopback callback (the code is
 * traded for a token stored in the account), connection test and folder listing. One sign-in is pending at a time.
 */
class AccountService(
    private val accountRepository: AccountRepository,
    private val apiKeysManager: ApiKeysManager,
    private val cloudClientFactory: CloudClientFactory,
    appContextProvider: AppContextProvider,
    private val loginService: LoginService,
    private val openBrowser: (String) -> Unit = ::browse,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val dropboxLogin = DropboxLogin(appContextProvider)
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState

    @Volatile
    private var pending: Pair<Int, DropboxLogin.Pending>? = null

    /** Opens the service's sign-in page in the browser for the saved cloud [account]. */
    fun startLogin(account: Account) {
        val redirectUri = apiKeysManager.loopbackAddress
        when {
            account.type != CloudClientType.Dropbox -> fail(account.id, "${account.type} accounts have no browser sign-in")
            account.id == 0 -> fail(account.id, "Save the account before signing in")
            redirectUri == null -> fail(account.id, "The sign-in callback server is not running")
            else -> {
                val login = dropboxLogin.start(redirectUri)
                pending = account.id to login
                _loginState.value = LoginState.InProgress(account.id)
                openBrowser(login.authorizeUrl)
            }
        }
    }

    /** Completes the pending sign-in with the callback's code, or ends it with the callback's error. */
    fun handleAuthCallback(data: AuthCallbackData) {
        val (accountId, login) = pending ?: return AppLogger.warn(logTag(this), "Sign-in callback without a pending sign-in")
        pending = null
        if (data.error != null || data.codeOrToken.isBlank()) {
            return fail(accountId, data.errorDescription ?: data.error ?: "The sign-in sent no code")
        }
        scope.launch {
            try {
                val token = dropboxLogin.complete(login, data.codeOrToken)
                val account = accountRepository.getAccount(accountId) ?: error("The account was deleted")
                accountRepository.upsertAccount(account.copy(accessToken = token))
                _loginState.value = LoginState.LoggedIn(accountId)
                loginService.restoreWindow()
            } catch (e: Exception) {
                AppLogger.e(logTag(this), e, "Sign-in failed")
                fail(accountId, e.message ?: "$e")
            }
        }
    }

    /** Lists the root of [account]; the failure when it can't be reached. */
    suspend fun testConnection(account: Account): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { cloudClientFactory.getClient(account).list(rootPath(account)); Unit }
    }

    /** The folders directly inside [path] (else [rootPath]) of [account] by name, for the folder picker. */
    suspend fun listFolders(account: Account, path: String? = null): List<CloudFile> = withContext(Dispatchers.IO) {
        cloudClientFactory.getClient(account).list(path ?: rootPath(account))
            .filter { it.isFolder }
            .sortedBy { it.name.lowercase() }
    }

    /** Where browsing of [account] starts: the home folder on this machine, `/` on a cloud account. */
    fun rootPath(account: Account): String =
        if (account.type == CloudClientType.LocalStorage) System.getProperty("user.home") else "/"

    private fun fail(accountId: Int, message: String) {
        AppLogger.i(logTag(this), "Sign-in ended: $message")
        _loginState.value = LoginState.Failed(accountId, message)
    }
}

private fun browse(url: String) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI(url))
    } else {
        AppLogger.i("AccountService", "Open this address in a browser to sign in: $url")
    }
}
