package dk.ixmerex.android.foldersync.ui.settings

import dk.ixmerex.android.foldersync.ui.StateViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.services.AccountService3
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The changes version the main view model asks for; below it the start shows the changelog. */
const val CHANGES_VERSION = 12

data class ChangelogUiState(val appVersion: String)

/** The changes of this version; confirming stores [CHANGES_VERSION] so they are not shown again. */
class ChangelogViewModel(
    private val preferenceManager: PreferenceManager,
    accountService: AccountService3,
) : StateViewModel<ChangelogUiState>(ChangelogUiState(preferenceManager.appVersion)) {
    /** Marks the changes as seen, then [onDone] (on the main thread). */
    fun confirm(onDone: () -> Unit) = io {
        preferenceManager.setChangesVersion(CHANGES_VERSION)
        withContext(Dispatchers.Main) { onDone() }
    }
}
