/*
 * Backs a debug screen by exposing a DebugUiState flow that is seeded synchronously from two
 * preference flags, then filling in the running process's command path from a background
 * coroutine. Bulk deletion of folder pairs and accounts runs on the IO dispatcher inside
 * viewModelScope, so it is cancelled with the view model. The preference resets write directly on
 * the caller's thread.
 */
package dk.ixmerex.desktop.foldersync.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.enums.UiSortingType
import dk.ixmerex.kotlin.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DebugViewModel(
    private val folderPairRepository: FolderPairRepository,
    private val accountRepository: AccountRepository,
    private val preferenceManager: PreferenceManager,
) : ViewModel() {

    /**
     * Both flags are read once at construction, and nothing in this class reads them again
     * afterwards.
     */
    private val mutableState = MutableStateFlow(
        DebugUiState(
            loggingHttpBody = preferenceManager.getLoggingHttpBody(),
            conscryptEnabled = preferenceManager.getConscryptEnabled()
        )
    )
    val state: StateFlow<DebugUiState> = mutableState

    init {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // If the platform reports no command, orElseThrow throws and the catch leaves
                // javaPath at its empty default.
                val javaPath = ProcessHandle.current().info().command().orElseThrow()
                mutableState.update {
                    it.copy(
                        javaPath = javaPath
                    )
                }
            } catch (ex: Exception) {
            }
        }
    }

    fun deleteAllFolderPairs() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Deletes one pair at a time, so an exception stops the loop and leaves earlier
                // pairs deleted and later ones kept.
                folderPairRepository.getFolderPairs().forEach {
                    folderPairRepository.deleteFolderPair(it)
                }
            } catch (ex: Exception) {
                Logger.error("DebugViewModel", ex, "Error deleting all folder pairs")
            }
        }
    }

    fun deleteAllAccounts() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                accountRepository.getAccountsList(
                    includeSystemAccounts = false, UiSortingType.AlphabeticalAsc
                ).forEach {
                    accountRepository.deleteAccount(it)
                }
            } catch (ex: Exception) {
                Logger.error("DebugViewModel", ex, "Error deleting all accounts")
            }
        }
    }

    fun clearDismissedSuggestions() {
        preferenceManager.setDashboardDismissedSuggestions(emptySet())
    }

    fun resetOnboarding() {
        preferenceManager.setOnBoardingVersion(0)
        preferenceManager.setChangesVersion(0)
        preferenceManager.setShowTutorial(true)
    }
}
