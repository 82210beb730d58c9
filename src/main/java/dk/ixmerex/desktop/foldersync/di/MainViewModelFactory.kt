/*
 * Builds the desktop MainViewModel for Koin by resolving seven collaborators from the scope, among
 * them the license, login and error-reporting managers; the parameters holder goes unused.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.desktop.foldersync.main.MainViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class MainViewModelFactory : Function2<Scope, ParametersHolder, MainViewModel> {
    override fun invoke(p1: Scope, p2: ParametersHolder): MainViewModel {
        return MainViewModel(
            preferenceManager = p1.get(),
            notificationManager = p1.get(),
            taskRunner = p1.get(),
            licenseManager = p1.get(),
            loginService = p1.get(),
            errorReportingManager = p1.get(),
            scheduledJobsManager = p1.get()
        )
    }
}
