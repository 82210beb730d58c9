/*
 * Koin definition for PrivacyPolicyViewModel that takes the saved state, preferences, account
 * service, license manager and settings service from the calling scope each time it is invoked.
 */
package dk.ixmerex.desktop.foldersync.di

import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.ui.privacy.PrivacyPolicyViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.SettingsService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PrivacyPolicyViewModelDefinition : Function2<Scope, ParametersHolder, PrivacyPolicyViewModel> {
    /**
     * The SavedStateHandle has to be registered in the scope this runs against, or the first
     * lookup fails before any other dependency is resolved.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): PrivacyPolicyViewModel = PrivacyPolicyViewModel(
        scope.get<SavedStateHandle>(),
        scope.get<PreferenceManager>(),
        scope.get<AccountService3>(),
        scope.get<LicenseManager>(),
        scope.get<SettingsService>(),
    )
}
