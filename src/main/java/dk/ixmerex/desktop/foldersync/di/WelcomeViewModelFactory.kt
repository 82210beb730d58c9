/*
 * Creates a WelcomeViewModel from the PreferenceManager, SettingsService and AnalyticsService
 * resolved in a Koin scope.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.ui.welcome.WelcomeViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.SettingsService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class WelcomeViewModelFactory: Function2<Scope, ParametersHolder, WelcomeViewModel> {
    fun create(scope: Scope, parametersHolder: ParametersHolder): WelcomeViewModel {
        return WelcomeViewModel(
            scope.get<PreferenceManager>(null, null),
            scope.get<SettingsService>(null, null),
            scope.get<AnalyticsService>(null, null),
            )
    }

    /**
     * Lets the factory object stand in for a Scope-and-parameters lambda. The call goes straight
     * to create, so both paths build the view model the same way.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): WelcomeViewModel {
        return create(scope, parametersHolder)
    }
}
