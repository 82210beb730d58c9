package dk.ixmerex.android.foldersync.ui.welcome

import dk.ixmerex.android.foldersync.ui.StateViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.SettingsService

/** The onboarding version the main view model asks for; below it the start shows the welcome wizard. */
const val ONBOARDING_VERSION = 1

data class WelcomeUiState(val appName: String)

/** The welcome wizard's first step: names the program and notes that onboarding began. */
class WelcomeViewModel(
    preferenceManager: PreferenceManager,
    settingsService: SettingsService,
    private val analyticsService: AnalyticsService,
) : StateViewModel<WelcomeUiState>(WelcomeUiState(preferenceManager.appName)) {
    fun start() = io { analyticsService.trackEvent("Onboarding-Started") }
}
