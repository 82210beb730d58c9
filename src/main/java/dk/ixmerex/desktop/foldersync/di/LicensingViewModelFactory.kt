/*
 * Produces a LicensingViewModel from a SavedStateHandle, the LicenseManager and the
 * AnalyticsService held in a Koin scope.
 */
package dk.ixmerex.desktop.foldersync.di

import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.ui.licensing.LicensingViewModel
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.services.AnalyticsService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LicensingViewModelFactory: Function2<Scope, ParametersHolder, LicensingViewModel> {
    fun create(scope: Scope, parametersHolder: ParametersHolder): LicensingViewModel {
        // The SavedStateHandle is looked up like any other dependency, so the scope must hold a
        // definition for it or creation fails.
        return LicensingViewModel(
            scope.get<SavedStateHandle>(null, null),
            scope.get<LicenseManager>(null, null),
            scope.get<AnalyticsService>(null, null),
            )
    }

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): LicensingViewModel {
        return create(scope, parametersHolder)
    }
}
