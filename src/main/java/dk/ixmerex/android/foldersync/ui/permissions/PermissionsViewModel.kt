package dk.ixmerex.android.foldersync.ui.permissions

import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.ui.StateViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.FileOperationsService
import dk.ixmerex.foldersync.services.FileService
import java.io.File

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
) : StateViewModel<PermissionsUiState>(PermissionsUiState(savedStateHandle.get<Boolean>("show_in_wizard") ?: false)) {
    /** Reads the rights again (the user may have changed them meanwhile). */
    fun refresh() = io {
        val folder = File(state.value.folder)
        update { it.copy(canRead = folder.canRead(), canWrite = folder.canWrite()) }
    }
}
