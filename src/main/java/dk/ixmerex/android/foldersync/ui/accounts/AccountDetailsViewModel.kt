/*
 * Edits one account. The state holds the form fields plus a message; every action first clears the
 * message, runs its work on the IO dispatcher, and puts the outcome, or the caught error, back as
 * the message. Save, sign-in, connection test and create-pair all go through one path: it checks
 * the name, stores the account and refreshes the state from the stored row before the action runs.
 * A collector on the account service's login state turns sign-in results for this account into
 * messages.
 */
package dk.ixmerex.android.foldersync.ui.accounts

import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.ui.StateViewModel
import dk.ixmerex.android.foldersync.ui.UiMessage
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.services.AccountAccessService
import dk.ixmerex.foldersync.services.AccountService
import dk.ixmerex.foldersync.services.EncryptionService
import dk.ixmerex.foldersync.services.LoginState
import dk.ixmerex.foldersync.services.PermissionService
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * id stays 0 until an account is loaded or saved; signedIn and folderPairCount come only from a
 * stored account.
 */
data class AccountDetailsUiState(
    val id: Int = 0,
    val name: String = "",
    val type: CloudClientType = CloudClientType.Dropbox,
    val isSystem: Boolean = false,
    val signedIn: Boolean = false,
    val folderPairCount: Int = 0,
    val message: UiMessage? = null,
)

/**
 * One account (route arguments `accountId`, -1 for a new one, and `accountType`): name, browser sign-in of a
 * cloud account, connection test, delete. An account without a name is not saved.
 */
class AccountDetailsViewModel(
    savedStateHandle: SavedStateHandle,
    private val accountService: AccountService,
    encryptionService: EncryptionService,
    private val accountRepo: AccountRepository,
    private val accountMapper: AccountMapper,
    preferenceManager: PreferenceManager,
    private val accountAccessService: AccountAccessService,
    settingsService: SettingsService,
    permissionService: PermissionService,
) : StateViewModel<AccountDetailsUiState>(
    AccountDetailsUiState(type = CloudClientType.entries.firstOrNull { it.name == savedStateHandle.get<String>("accountType") } ?: CloudClientType.Dropbox),
) {
    init {
        // Without a positive id (missing, or -1 for a new account) nothing is loaded. The form
        // then starts empty with the type from the route, or Dropbox when the route names no known
        // type.
        val id = savedStateHandle.get<Int>("accountId") ?: -1
        // The block returns null, so the load leaves no message.
        if (id > 0) work { accountRepo.getAccount(id)?.let(::show); null }
        io {
            // Runs for the life of the view model, and skips events for other accounts and any
            // state other than logged-in or failed. An unsaved account has id 0 here, so it
            // matches only after saved has shown the stored row.
            accountService.loginState.collect { login ->
                val message = when {
                    login is LoginState.LoggedIn && login.accountId == state.value.id -> UiMessage(MR.strings.signedIn)
                    login is LoginState.Failed && login.accountId == state.value.id -> UiMessage(MR.strings.error, login.message, true)
                    else -> return@collect
                }
                // Reloads the account so the signed-in flag reflects the new access before the
                // message shows.
                accountRepo.getAccount(state.value.id)?.let(::show)
                update { it.copy(message = message) }
            }
        }
    }

    // Clearing the message here also clears the missing-name mark on the field as soon as the user
    // types.
    fun setName(name: String) = update { it.copy(name = name, message = null) }

    fun save() = saved { UiMessage(MR.strings.saved) }

    /** Saves the account, then opens the service's sign-in page in the browser. */
    fun login() = saved {
        accountService.startLogin(it)
        UiMessage(MR.strings.signInStarted)
    }

    fun testConnection() = saved {
        // A failed test shows the exception's message, or its text form when it has none; a
        // success shows the connection-ok message.
        accountService.testConnection(it).exceptionOrNull()?.let { e -> UiMessage(MR.strings.error, e.message ?: "$e", true) }
            ?: UiMessage(MR.strings.connectionOk)
    }

    /** Saves the account, then [onSaved] with its id on the main thread (to start a folder pair on it). */
    fun saveThen(onSaved: (Int) -> Unit) = saved {
        // The callback navigates, so it runs on the main thread; the null result then clears the
        // message.
        withContext(Dispatchers.Main) { onSaved(it.id) }
        null
    }

    fun delete(onDeleted: () -> Unit) = work {
        // A missing account is skipped, but onDeleted still runs. An exception stops the block
        // before onDeleted and shows as an error instead.
        accountRepo.getAccount(state.value.id)?.let(accountRepo::deleteAccount)
        withContext(Dispatchers.Main) { onDeleted() }
        null
    }

    /** Refuses a blank name; else stores the account and runs [action] on it. */
    private fun saved(action: suspend (Account) -> UiMessage?) {
        // The state is read once here, so edits made while the work runs do not reach this save.
        val s = state.value
        // The check runs at once on the caller's thread, before any IO, and a name of only spaces
        // counts as blank.
        if (s.name.isBlank()) return update { it.copy(message = UiMessage(MR.strings.nameMissing, isError = true)) }
        work {
            // When no row is stored under the id, a fresh account of the form's type is built,
            // with the current time as its creation date.
            val stored = accountRepo.getAccount(s.id) ?: Account(type = s.type, createdDate = Date())
            // The name is trimmed, so "  Home " is stored as "Home". show runs before action, so
            // the state id already matches the stored row when sign-in starts, and the login
            // collector can match its events.
            action(accountRepo.upsertAccount(stored.copy(name = s.name.trim())).also(::show))
        }
    }

    // Runs inside the state update lambda. MutableStateFlow.update may call that lambda again
    // after a concurrent change, so hasAccess and the mapper can run more than once.
    private fun show(account: Account) = update {
        it.copy(
            id = account.id,
            name = account.name,
            type = account.type,
            isSystem = account.isSystemAccount,
            signedIn = accountAccessService.hasAccess(account),
            folderPairCount = accountMapper.toUiItem(account).folderPairCount,
        )
    }

    private fun work(block: suspend () -> UiMessage?) {
        // The message is cleared at once, so a stale result never stays on screen while new work
        // runs.
        update { it.copy(message = null) }
        io {
            val message = try {
                block()
            } catch (e: Exception) {
                AppLogger.e(logTag(this@AccountDetailsViewModel), e, "Account action failed")
                UiMessage(MR.strings.error, e.message ?: "$e", true)
            }
            update { it.copy(message = message) }
        }
    }
}
