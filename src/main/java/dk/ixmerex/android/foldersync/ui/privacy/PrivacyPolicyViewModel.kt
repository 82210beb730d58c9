package dk.ixmerex.android.foldersync.ui.privacy

import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.ui.StateViewModel
import dk.ixmerex.android.foldersync.ui.settings.CHANGES_VERSION
import dk.ixmerex.android.foldersync.ui.welcome.ONBOARDING_VERSION
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.SettingsService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class PrivacyPolicyUiState(val showInWizard: Boolean, val sendAnalytics: Boolean = false, val sendErrorReports: Boolean = false)

/**
 * The privacy policy and the two choices it is about. Accepting it in the wizard ends onboarding: the licensing
 * page that follows is enforced by the main view model on its own, so storing the version here skips nothing.
 */
class PrivacyPolicyViewModel(
    savedStateHandle: SavedStateHandle,
    private val preferenceManager: PreferenceManager,
    accountService: AccountService3,
    licenseManager: LicenseManager,
    private val settingsService: SettingsService,
) : StateViewModel<PrivacyPolicyUiState>(PrivacyPolicyUiState(savedStateHandle.get<Boolean>("show_in_wizard") ?: false)) {
    init {
        change()
    }

    fun setSendAnalytics(on: Boolean) = change { settingsService.setSendAnalytics(on) }

    fun setSendErrorReports(on: Boolean) = change { settingsService.setSendErrorReports(on) }

    /**
     * Accepts the policy (in the wizard: stores the onboarding version and, as a new install has no changes to catch
     * up on, the changes version), then [onDone] on the main thread.
     */
    fun accept(onDone: () -> Unit) = io {
        if (state.value.showInWizard) preferenceManager.run {
            setOnBoardingVersion(ONBOARDING_VERSION)
            setChangesVersion(CHANGES_VERSION)
        }
        withContext(Dispatchers.Main) { onDone() }
    }

    /** Runs [block] on IO, then shows the stored choices. */
    private fun change(block: () -> Unit = {}) = io {
        block()
        update {
            it.copy(sendAnalytics = preferenceManager.getSendAnalytics(), sendErrorReports = preferenceManager.getSendErrorReports())
        }
    }
}
