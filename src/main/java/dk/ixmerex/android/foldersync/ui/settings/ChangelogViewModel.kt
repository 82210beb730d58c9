package dk.ixmerex.android.foldersync.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.services.AccountService3
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The changes version the main view model asks for; below it the start shows the changelog. */
const val CHANGES_VERSION = 12

data class ChangelogUiState(val appVersion: String)

/** The changes of this version; confirming stores [CHANGES_VERSION] so they are not shown again. */
class ChangelogViewModel(
    private val preferenceManager: PreferenceManager,
    accountService: AccountService3,
) : ViewModel() {
    private val _state = MutableStateFlow(ChangelogUiState(preferenceManager.appVersion))
    val state: StateFlow<ChangelogUiState> = _state

    /** Marks the changes as seen, then [onDone] (on the main thread). */
    fun confirm(onDone: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            preferenceManager.setChangesVersion(CHANGES_VERSION)
            withContext(Dispatchers.Main) { onDone() }
        }
    }
}
