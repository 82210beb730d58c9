/*
 * Runs a configuration import in the background and publishes its progress as ImportConfigUiState
 * for the import screen.
 */
package dk.ixmerex.android.foldersync.ui.importconfig

import dk.ixmerex.android.foldersync.ui.StateViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.services.AccountService
import dk.ixmerex.foldersync.services.EncryptionService
import dk.ixmerex.foldersync.services.FileService
import dk.ixmerex.foldersync.services.FolderPairService
import dk.ixmerex.foldersync.services.ImportResult
import dk.ixmerex.foldersync.services.ImportService
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag

/**
 * busy is true from the moment a file is chosen until the import ends. At most one of result and
 * error is set after an import.
 */
data class ImportConfigUiState(
    val file: String? = null,
    val busy: Boolean = false,
    val result: ImportResult? = null,
    val error: String? = null,
)

/** Imports an exported configuration file the user picks: its accounts and folder pairs are added. */
class ImportConfigViewModel(
    accountRepository: AccountRepository,
    folderPairRepository: FolderPairRepository,
    folderPairService: FolderPairService,
    private val importService: ImportService,
    encryptionService: EncryptionService,
    accountService: AccountService,
    private val fileService: FileService,
    preferenceManager: PreferenceManager,
) : StateViewModel<ImportConfigUiState>(ImportConfigUiState()) {

    /**
     * Cancelling the file picker returns before the state is touched, so an earlier result or
     * error stays visible.
     */
    fun pickAndImport(title: String) = io {
        val file = fileService.chooseFile(title) ?: return@io
        // The state is replaced, not copied, so any result or error from a previous import is
        // cleared before this one runs.
        _state.value = ImportConfigUiState(file = file.path, busy = true)
        // Exceptions from the import are caught and logged rather than thrown.
        val result = runCatching { importService.importConfiguration(file) }
            .onFailure { AppLogger.e(logTag(this@ImportConfigViewModel), it, "Import of $file failed") }
        // Both fields come from the same Result, so a failure leaves result null. An exception
        // without a message shows its toString text instead.
        update { it.copy(busy = false, result = result.getOrNull(), error = result.exceptionOrNull()?.let { e -> e.message ?: "$e" }) }
    }
}
