/*
 * Koin definition that assembles a FolderPairListViewModel from thirteen scope lookups, one per
 * constructor argument. The lookups run only inside invoke, so nothing is resolved until Koin asks
 * for the view model. A missing registration for any of these types fails at that moment with a
 * Koin resolution exception.
 */
package dk.ixmerex.desktop.foldersync.di

import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairListViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2State
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.domain.mappers.FolderPairMapper
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.AppStartupTasks
import dk.ixmerex.foldersync.services.AutomationService
import dk.ixmerex.foldersync.services.BatteryStateManager
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.SyncManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class FolderPairListViewModelDefinition : Function2<Scope, ParametersHolder, FolderPairListViewModel> {
    /**
     * Two types named FolderPairRepository are requested: the imported one and the one in the v2
     * package. The v2 one is written fully qualified so that the two lookups target distinct
     * types. A SavedStateHandle must also be available in this scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): FolderPairListViewModel = FolderPairListViewModel(
        scope.get<SavedStateHandle>(),
        scope.get<FolderPairRepository>(),
        scope.get<dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository>(),
        scope.get<FolderPairV2State>(),
        scope.get<SyncManager>(),
        scope.get<AccountService3>(),
        scope.get<FolderPairMapper>(),
        scope.get<AutomationService>(),
        scope.get<BatteryStateManager>(),
        scope.get<PreferenceManager>(),
        scope.get<AppStartupTasks>(),
        scope.get<SettingsService>(),
        scope.get<AnalyticsService>(),
    )
}
