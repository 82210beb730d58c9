/*
 * Koin definition that builds a SyncStatusViewModel from the file sync observer service and the
 * sync manager. Both are looked up by type in the scope passed to invoke.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.ui.synclog.SyncStatusViewModel
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SyncStatusViewModelDefinition : Function2<Scope, ParametersHolder, SyncStatusViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncStatusViewModel = SyncStatusViewModel(
        scope.get<FileSyncObserverService>(),
        scope.get<SyncManager>(),
    )
}
