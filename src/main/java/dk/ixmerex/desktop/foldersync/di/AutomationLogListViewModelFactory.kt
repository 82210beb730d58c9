/*
 * Creates an AutomationLogListViewModel from a SavedStateHandle and two automation repositories
 * pulled out of a Koin scope. The class is a Function2 over Scope and ParametersHolder, so the
 * same object can be called directly or through create.
 */
package dk.ixmerex.desktop.foldersync.di

import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.foldersync.automation.AutomationLogListViewModel
import dk.ixmerex.foldersync.database.repo.automation.AutomationLogRepository
import dk.ixmerex.foldersync.database.repo.automation.AutomationEventsRepo
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AutomationLogListViewModelFactory: Function2<Scope, ParametersHolder, AutomationLogListViewModel> {
    fun create(scope: Scope, parametersHolder: ParametersHolder): AutomationLogListViewModel {
        // AutomationLogRepository and AutomationEventsRepo are requested as two separate bindings,
        // each by its own type.
        return AutomationLogListViewModel(
            scope.get<SavedStateHandle>(null, null),
            scope.get<AutomationLogRepository>(null, null),
            scope.get<AutomationEventsRepo>(null, null),
            )
    }

    /**
     * Forwards to create unchanged, so calling the factory as a function and calling create build
     * the view model the same way.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): AutomationLogListViewModel {
        return create(scope, parametersHolder)
    }
}
