/*
 * Lets the user pick a folder on any account. FileSelectorViewModel keeps one FileSelectorUiState
 * flow. Every action (open, selectAccount, openFolder, up) runs on the IO dispatcher and ends in
 * load, which first publishes the account and path and then fills in either the folders or an
 * error from the account service. FileSelectorDialog collects that flow and turns clicks into
 * those calls. open should come first, since it alone fills the account list.
 */
package dk.ixmerex.android.foldersync.fileselector

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.ui.folderpairs.Picker
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.services.AccountService2
import dk.ixmerex.foldersync.services.CloudFile
import dk.ixmerex.foldersync.services.FileOperationsService
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** What the folder picker shows: the [account] browsed, its folder [path] and the [folders] in it. */
data class FileSelectorUiState(
    val accounts: List<Account> = emptyList(),
    val account: Account? = null,
    val path: String = "",
    val folders: List<CloudFile> = emptyList(),
    val error: String? = null,
)

/** The folder picker: browses an account's folders through the account service. */
class FileSelectorViewModel(
    private val accountRepository: AccountRepository,
    private val accountService: AccountService2,
    fileOperationsService: FileOperationsService,
) : ViewModel() {
    /**
     * The single mutable source of the dialog's state; only this view model writes it, and the
     * dialog reads it through state.
     */
    private val _state = MutableStateFlow(FileSelectorUiState())
    val state: StateFlow<FileSelectorUiState> = _state

    /** Starts browsing [account] (null: the local account) at [path] (blank: the account's root). */
    fun open(account: Account?, path: String?) = io {
        // System accounts are included, so the local account appears in the picker list.
        _state.update { it.copy(accounts = accountRepository.getAccountsList(includeSystemAccounts = true)) }
        val acc = account ?: accountRepository.getLocalAccount()
        // A null or blank path falls back to the account's root, so open(acc, "  ") loads
        // accountService.rootPath(acc).
        load(acc, path?.takeIf { it.isNotBlank() } ?: accountService.rootPath(acc))
    }

    fun selectAccount(account: Account) = io { load(account, accountService.rootPath(account)) }

    /**
     * Uses the account already in state; before the first load that is null and the click does
     * nothing.
     */
    fun openFolder(folder: CloudFile) = io { state.value.account?.let { load(it, folder.path) } }

    /** Goes to the parent folder; at the root nothing happens. */
    fun up() = io {
        val s = state.value
        val acc = s.account ?: return@io
        // Local paths use File.parent, which is null at the filesystem root, so up stops there.
        // Other accounts strip trailing slashes and cut at the last one: "/a/b/" gives "/a", and
        // "/a" gives "", which becomes "/". "/" trims to empty, so parent is null and nothing
        // loads.
        val parent = if (acc.type == CloudClientType.LocalStorage) File(s.path).parent
        else s.path.trimEnd('/').takeIf { it.isNotEmpty() }?.substringBeforeLast('/')?.ifEmpty { "/" }
        if (parent != null) load(acc, parent)
    }

    /**
     * Every action is launched in viewModelScope on Dispatchers.IO, so repository and service
     * calls stay off the main thread and are cancelled along with the view model.
     */
    private fun io(block: suspend () -> Unit) = viewModelScope.launch(Dispatchers.IO) { block() }

    private suspend fun load(account: Account, path: String) {
        // The new account and path are published, and the old error cleared, before the listing
        // starts. The previous folders stay on screen until the result arrives.
        _state.update { it.copy(account = account, path = path, error = null) }
        try {
            val folders = accountService.listFolders(account, path)
            _state.update { it.copy(folders = folders) }
        } catch (e: Exception) {
            AppLogger.e(logTag(this), e, "Listing $path failed")
            // A failure empties the list and shows the exception's message, or its toString when
            // the message is null. The path stays set, so up still works from there.
            _state.update { it.copy(folders = emptyList(), error = e.message ?: e.toString()) }
        }
    }
}

/** The folder picker dialog: choose the account, walk its folders, [onSelect] the one shown. */
@Composable
fun FileSelectorDialog(viewModel: FileSelectorViewModel, onDismiss: () -> Unit, onSelect: (Account, String) -> Unit) {
    val state by viewModel.state.kmpCollectAsState()
    // Confirm passes the loaded account and the current path to onSelect and then closes; it is
    // disabled while no account is loaded.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(MR.strings.chooseFolder)) },
        text = {
            Column {
                // The picker reports the index of the chosen name, which maps back into the same
                // accounts list the names were built from.
                Picker(state.account?.name ?: "", state.accounts.map { it.name }) { viewModel.selectAccount(state.accounts[it]) }
                Text(state.path)
                state.error?.let { Text(it) }
                Column(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
                    // The ".." entry is always shown; at the root up() simply does nothing.
                    TextButton(onClick = { viewModel.up() }) { Text("..") }
                    state.folders.forEach { f ->
                        Text(f.name, Modifier.clickable { viewModel.openFolder(f) }.padding(Spacing.medium))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { state.account?.let { onSelect(it, state.path) }; onDismiss() }, enabled = state.account != null) {
                Text(stringResource(MR.strings.select))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(MR.strings.cancel)) } },
    )
}
