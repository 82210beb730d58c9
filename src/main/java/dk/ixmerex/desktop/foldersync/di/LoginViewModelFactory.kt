/*
 * Builds a LoginViewModel from the PreferenceManager and LoginService found in a Koin scope, with
 * invoke delegating to create.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.login.LoginViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.services.LoginService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LoginViewModelFactory: Function2<Scope, ParametersHolder, LoginViewModel> {
    fun create(scope: Scope, parametersHolder: ParametersHolder): LoginViewModel {
        // Both lookups use the unqualified binding of their type, so a definition registered only
        // under a qualifier would not be found.
        return LoginViewModel(
            scope.get<PreferenceManager>(null, null),
            scope.get<LoginService>(null, null),
            )
    }

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): LoginViewModel {
        return create(scope, parametersHolder)
    }
}
