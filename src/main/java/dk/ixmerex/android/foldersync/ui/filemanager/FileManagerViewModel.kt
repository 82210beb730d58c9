/*
 * Holds the file manager's state and changes it only through update, inside coroutines that work
 * starts with io. work stores the exception message of a failed block as error, and clears error
 * when a block succeeds. Actions that need the shown account go through onAccount, which does
 * nothing until an account is loaded. change also lists the folder again after its block. load is
 * the only place that sets account, path and files, and it sets all three in one step. The
 * clipboard keeps its source account, so a paste can copy from one account into another.
 */
package dk.ixmerex.android.foldersync.ui.filemanager

import dk.ixmerex.android.foldersync.ui.StateViewModel
import dk.ixmerex.android.providers.file.FileProvider
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.database.model.Favorite
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FavoritesRepo
import dk.ixmerex.foldersync.platform.PlatformInfo
import dk.ixmerex.foldersync.services.AccountService
import dk.ixmerex.foldersync.services.CloudFile
import dk.ixmerex.foldersync.services.FileOperationsService
import dk.ixmerex.foldersync.services.FileSystemService
import dk.ixmerex.foldersync.tasks.TaskRunner
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag

/** A file or folder copied, or cut ([move]), to be pasted into another folder. */
data class Clipboard(val account: Account, val file: CloudFile, val move: Boolean)

/**
 * account stays null until the first load, and path is the folder whose contents are in files.
 */
data class FileManagerUiState(
    val accounts: List<Account> = emptyList(),
    val account: Account? = null,
    val path: String = "",
    val files: List<CloudFile> = emptyList(),
    val favorites: List<Favorite> = emptyList(),
    val clipboard: Clipboard? = null,
    val error: String? = null,
)

/**
 * Browses any account's files: favourites, new folder, rename, copy/move across folders and accounts,
 * delete, and opening a file with the system's program (a cloud file is downloaded first).
 */
class FileManagerViewModel(
    taskRunner: TaskRunner,
    private val accountRepo: AccountRepository,
    private val favoritesRepo: FavoritesRepo,
    private val accountService: AccountService,
    preferenceManager: PreferenceManager,
    fileProvider: FileProvider,
    private val fileSystemService: FileSystemService,
    private val fileOperationsService: FileOperationsService,
    private val platformInfo: PlatformInfo,
) : StateViewModel<FileManagerUiState>(FileManagerUiState()) {
    /**
     * The last favourite id taken from the route, kept so that repeated calls with the same id do
     * not reload it.
     */
    private var favoriteId: Int? = null

    init {
        work {
            // includeSystemAccounts = true, so the picker also lists system accounts such as the
            // local one.
            update { it.copy(accounts = accountRepo.getAccountsList(includeSystemAccounts = true)) }
            loadFavorites()
            // The local root is opened only if no account is shown by this point, so a favourite
            // that has already loaded is not replaced.
            if (state.value.account == null) accountRepo.getLocalAccount().let { load(it, accountService.rootPath(it)) }
        }
    }

    /** Opens the favourite [id] given by the route (-1 or null: none), once per id. */
    fun setFavoriteId(id: Int?) {
        // For example, null, -1 and a second call with 5 after 5 all return at once.
        if (id == null || id < 0 || id == favoriteId) return
        // The id is stored before the lookup runs, so a lookup that fails is not tried again for
        // the same id.
        favoriteId = id
        // A favourite that no longer exists does nothing; one whose account is gone ends in
        // showFavorite's error, which is then shown.
        work { favoritesRepo.getFavorite(id)?.let { showFavorite(it) } }
    }

    fun selectAccount(account: Account) = work { load(account, accountService.rootPath(account)) }

    /**
     * When parentPath returns null, nothing changes.
     */
    fun up() = onAccount { fileSystemService.parentPath(it, state.value.path)?.let { p -> load(it, p) } }

    /** Enters a folder, or opens a file with the system's program. */
    fun open(file: CloudFile) = onAccount {
        // The file is opened through the path that localFile returns, not through file.path.
        if (file.isFolder) load(it, file.path) else platformInfo.openFile(fileSystemService.localFile(it, file))
    }

    fun openFavorite(favorite: Favorite) = work { showFavorite(favorite) }

    fun addFavorite() = onAccount {
        val path = state.value.path
        // For example, "/Pictures/Camera/" is trimmed to "/Pictures/Camera" and split, giving
        // "Camera". "/" trims to "", splits to [""] and falls back to "/" itself. Backslashes are
        // split on as well.
        val name = path.trimEnd('/', '\\').split('/', '\\').last().ifEmpty { path }
        // The label is the account name, a colon, then the folder name, so favourites from
        // different accounts can be told apart.
        favoritesRepo.upsertFavorite(Favorite(accountId = it.id, name = "${it.name}: $name", path = path))
        // Lists the favourites again so the new chip appears.
        loadFavorites()
    }

    fun removeFavorite(favorite: Favorite) = work {
        favoritesRepo.deleteFavorite(favorite)
        // Lists the favourites again so the chip disappears.
        loadFavorites()
    }

    /**
     * The folder is made inside the folder shown, and change then lists that folder again.
     */
    fun createFolder(name: String) = change { fileOperationsService.createFolder(it, state.value.path, name) }

    fun rename(file: CloudFile, name: String) = change { fileOperationsService.rename(it, file, name) }

    fun delete(file: CloudFile) = change { fileOperationsService.delete(it, file) }

    /**
     * Only records the file; a later copy or cut replaces it, and nothing is written until paste.
     */
    fun copy(file: CloudFile, move: Boolean) = onAccount { a -> update { it.copy(clipboard = Clipboard(a, file, move)) } }

    /** Copies or moves the clipboard's file into the folder shown. */
    fun paste() = change { target ->
        val clip = state.value.clipboard ?: return@change
        // A move clears the clipboard, because its source is gone; a copy keeps it, so the same
        // file can be pasted again.
        if (clip.move) {
            fileOperationsService.move(clip.account, clip.file, target, state.value.path)
            // This is reached only if move returns; if it throws, the clipboard stays and work
            // shows the error.
            update { it.copy(clipboard = null) }
        } else {
            fileOperationsService.copy(clip.account, clip.file, target, state.value.path)
        }
    }

    /**
     * Replaces the whole list with whatever the repository returns.
     */
    private fun loadFavorites() = update { it.copy(favorites = favoritesRepo.getFavorites()) }

    /**
     * error() throws, and work catches it and shows the message.
     */
    private suspend fun showFavorite(favorite: Favorite) =
        load(accountRepo.getAccount(favorite.accountId) ?: error("The favourite's account is gone"), favorite.path)

    /**
     * The files are listed before the state changes, so if listing fails the screen keeps the
     * previous account, path and files.
     */
    private suspend fun load(account: Account, path: String) {
        val files = fileSystemService.listFiles(account, path)
        update { it.copy(account = account, path = path, files = files) }
    }

    /** Runs [block] on the account shown, then lists its folder again. */
    private fun change(block: suspend (Account) -> Unit) = onAccount { block(it); load(it, state.value.path) }

    /**
     * The account is read when the block runs on IO, not when the button is tapped.
     */
    private fun onAccount(block: suspend (Account) -> Unit) = work { state.value.account?.let { block(it) } }

    /** Runs [block] on IO; a failure is shown. */
    private fun work(block: suspend () -> Unit) = io {
        // null on success, so a successful action also clears the previous error.
        val error = try {
            block()
            null
        } catch (e: Exception) {
            AppLogger.e(logTag(this@FileManagerViewModel), e, "File operation failed")
            // Falls back to the exception's toString when it has no message.
            e.message ?: "$e"
        }
        // Runs after every block, whether it failed or not.
        update { it.copy(error = error) }
    }
}
