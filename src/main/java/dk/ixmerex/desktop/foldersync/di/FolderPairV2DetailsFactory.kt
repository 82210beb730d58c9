/*
 * Builds a FolderPairV2DetailsViewModel for Koin by resolving seven dependencies from the scope,
 * among them the SavedStateHandle and a FolderPairV2State, and passing them positionally to the
 * constructor; the params holder is not used.
 */
package dk.ixmerex.desktop.foldersync.di

import androidx.lifecycle.SavedStateHandle

import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2DetailsViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2State
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.v2.FolderPairV2Repository
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.SyncManager

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class FolderPairV2DetailsFactory : Function2<Scope, ParametersHolder, FolderPairV2DetailsViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): FolderPairV2DetailsViewModel {
        val savedStateHandle = scope.get<SavedStateHandle>()
        // FolderPairV2State is resolved like a service, so its lifetime and sharing follow its
        // Koin definition, not this factory.
        val folderPairV2State = scope.get<FolderPairV2State>()
        val syncManager = scope.get<SyncManager>()
        val folderPairRepo = scope.get<FolderPairV2Repository>()
        val accountService = scope.get<AccountService3>()
        val settingsService = scope.get<SettingsService>()
        val preferenceManager = scope.get<PreferenceManager>()
        return FolderPairV2DetailsViewModel(
            savedStateHandle,
            folderPairV2State,
            syncManager,
            folderPairRepo,
            accountService,
            settingsService,
            preferenceManager,
        )
    }
}
