/*
 * Koin definition for SyncUpcomingViewModel. It resolves the imported and v2 folder pair
 * repositories, the file sync observer service and the preference manager from the calling scope.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.ui.synclog.SyncUpcomingViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SyncUpcomingViewModelDefinition : Function2<Scope, ParametersHolder, SyncUpcomingViewModel> {
    /**
     * The v2 repository is written fully qualified to keep it apart from the imported
     * FolderPairRepository of the same simple name.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncUpcomingViewModel = SyncUpcomingViewModel(
        scope.get<FolderPairRepository>(),
        scope.get<dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository>(),
        scope.get<FileSyncObserverService>(),
        scope.get<PreferenceManager>(),
    )
}
