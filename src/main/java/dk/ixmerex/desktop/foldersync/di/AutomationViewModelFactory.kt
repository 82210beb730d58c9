/*
 * Creates an AutomationViewModel from an AutomationManager, the folder pair v2 repository and the
 * webhooks repository, each fetched from the given Koin scope.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.foldersync.automation.AutomationManager
import dk.ixmerex.foldersync.automation.AutomationViewModel
import dk.ixmerex.foldersync.database.repo.WebhooksRepo
import dk.ixmerex.foldersync.database.repo.v2.FolderPairV2Repository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AutomationViewModelFactory: Function2<Scope, ParametersHolder, AutomationViewModel> {
    fun create(scope: Scope, parametersHolder: ParametersHolder): AutomationViewModel {
        // Each get passes a null qualifier and null parameters, so Koin resolves the default
        // definition bound to that exact type.
        return AutomationViewModel(
            scope.get<AutomationManager>(null, null),
            scope.get<FolderPairV2Repository>(null, null),
            scope.get<WebhooksRepo>(null, null),
            )
    }

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): AutomationViewModel {
        return create(scope, parametersHolder)
    }
}
