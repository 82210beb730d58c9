/*
 * Builds a DashboardViewModel for Koin by resolving all sixteen of its collaborators from the
 * scope; the parameters holder is never read.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.ui.dashboard.DashboardViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class DashboardViewModelFactory : Function2<Scope, ParametersHolder, DashboardViewModel> {

    override fun invoke(p1: Scope, p2: ParametersHolder): DashboardViewModel {
        // Each get() takes its type from the constructor parameter it fills, so every one of those
        // types needs a definition in the scope, or Koin throws when this runs.
        return DashboardViewModel(
            accountService = p1.get(),
            accountRepository = p1.get(),
            syncLogsRepo = p1.get(),
            syncLogsRepoV2 = p1.get(),
            folderPairRepo = p1.get(),
            folderPairRepoV2 = p1.get(),
            syncManager = p1.get(),
            preferenceManager = p1.get(),
            automationService = p1.get(),
            batteryStateManager = p1.get(),
            backendConfigService = p1.get(),
            fileSyncObserverService = p1.get(),
            scheduledJobsManager = p1.get(),
            fileService = p1.get(),
            settingsService = p1.get(),
            analyticsService = p1.get()
        )
    }
}
