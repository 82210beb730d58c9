/*
 * Builds a ChangelogViewModel for Koin. The class has the Scope-and-ParametersHolder function
 * shape of a Koin definition, and each call resolves both services from the given scope.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.ui.settings.ChangelogViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.services.AccountService3
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ChangelogViewModelDefinition : Function2<Scope, ParametersHolder, ChangelogViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ChangelogViewModel = ChangelogViewModel(
        scope.get<PreferenceManager>(),
        scope.get<AccountService3>(),
    )
}
