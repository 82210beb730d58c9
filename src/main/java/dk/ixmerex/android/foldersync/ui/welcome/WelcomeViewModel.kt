package dk.ixmerex.android.foldersync.ui.welcome

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.SettingsService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The onboarding version the main view model asks for; below it the start shows the welcome wizard. */
const val ONBOARDING_VERSION = 1

data class WelcomeUiState(val appName: String)

/** The welcome wizard's first step: names the program and notes that onboarding began. */
class WelcomeViewModel(
    preferenceManager: PreferenceManager,
    settingsService: SettingsService,
    private val analyticsService: AnalyticsService,
) : ViewModel() {
    private val _state = MutableStateFlow(WelcomeUiState(preferenceManager.appName))
    val state: StateFlow<WelcomeUiState> = _state

    fun start() {
        viewModelScope.launch(Dispatchers.IO) { analyticsService.trackEvent("Onboarding-Started") }
    }
}
