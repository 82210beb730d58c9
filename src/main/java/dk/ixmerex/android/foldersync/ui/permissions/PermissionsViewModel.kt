package dk.ixmerex.android.foldersync.ui.permissions

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.FileOperationsService
import dk.ixmerex.foldersync.services.FileService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class PermissionsUiState(
    val showInWizard: Boolean,
    val folder: String = System.getProperty("user.home"),
    val canRead: Boolean = false,
    val canWrite: Boolean = false,
)

/** The desktop asks no runtime permissions: the page shows the rights the program has on the home folder. */
class PermissionsViewModel(
    savedStateHandle: SavedStateHandle,
    preferenceManager: PreferenceManager,
    accountService: AccountService3,
    fileService: FileService,
    fileOperationsService: FileOperationsService,
) : ViewModel() {
    private val _state = MutableStateFlow(PermissionsUiState(savedStateHandle.get<Boolean>("show_in_wizard") ?: false))
    val state: StateFlow<PermissionsUiState> = _state

    /** Reads the rights again (the user may have changed them meanwhile). */
    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            val folder = File(_state.value.folder)
            _state.update { it.copy(canRead = folder.canRead(), canWrite = folder.canWrite()) }
        }
    }
}
