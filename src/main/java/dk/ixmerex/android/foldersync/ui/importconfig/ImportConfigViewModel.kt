package dk.ixmerex.android.foldersync.ui.importconfig

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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
) : ViewModel() {
    private val _state = MutableStateFlow(ImportConfigUiState())
    val state: StateFlow<ImportConfigUiState> = _state

    fun pickAndImport(title: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val file = fileService.chooseFile(title) ?: return@launch
            _state.value = ImportConfigUiState(file = file.path, busy = true)
            val result = runCatching { importService.importConfiguration(file) }
                .onFailure { AppLogger.e(logTag(this@ImportConfigViewModel), it, "Import of $file failed") }
            _state.update {
                it.copy(busy = false, result = result.getOrNull(), error = result.exceptionOrNull()?.let { e -> e.message ?: e.toString() })
            }
        }
    }
}
