/*
 * Koin definition for SyncQueueViewModel. Each invocation resolves both folder pair repositories,
 * the file sync observer service and the sync manager from the scope.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.ui.synclog.SyncQueueViewModel
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SyncQueueViewModelDefinition : Function2<Scope, ParametersHolder, SyncQueueViewModel> {
    /**
     * The second repository is the v2 type, which is named in full because its simple name matches
     * the imported one.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncQueueViewModel = SyncQueueViewModel(
        scope.get<FolderPairRepository>(),
        scope.get<dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository>(),
        scope.get<FileSyncObserverService>(),
        scope.get<SyncManager>(),
    )
}
