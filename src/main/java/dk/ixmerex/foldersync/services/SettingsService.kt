/*
 * Gives the settings screens one place to change preferences. Most setters write a single
 * PreferenceManager value, while language, verbose logging, launch on login and analytics also go
 * through the service that applies the change. Current values are read back through
 * preferenceState.
 */
package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.configuration.PreferenceState
import dk.ixmerex.foldersync.configuration.PreferenceTheme
import dk.ixmerex.foldersync.localization.LanguageHelper
import kotlinx.coroutines.flow.StateFlow

/** The changes the settings screens make, stored in the preferences and applied where they take effect. */
class SettingsService(
    private val preferenceManager: PreferenceManager,
    private val autostartService: AutostartService,
    private val loggingManager: LoggingManager,
    private val analyticsService: AnalyticsService,
) {
    /**
     * A getter, so each read goes to the preference manager's own flow.
     */
    val preferenceState: StateFlow<PreferenceState> get() = preferenceManager.preferenceState

    fun setTheme(theme: PreferenceTheme) { preferenceManager.theme = theme }

    fun setNightTheme(value: Int) { preferenceManager.nightTheme = value }

    /**
     * Language goes to LanguageHelper alone; nothing is written through the preference manager
     * here.
     */
    fun setLanguage(tag: String) = LanguageHelper.setLanguage(tag)

    fun setCloseToTray(enabled: Boolean) { preferenceManager.closeToTrayEnabled = enabled }

    fun setAlwaysShowTrayIcon(enabled: Boolean) { preferenceManager.alwaysShowTrayIcon = enabled }

    fun setStartMinimizedToTray(enabled: Boolean) { preferenceManager.startMinimizedToTray = enabled }

    /** Installs or removes the autostart entry; the preference follows only when that worked. */
    fun setLaunchOnLogin(enabled: Boolean) {
        // If the install or remove call throws, the next line is not reached and the stored
        // preference stays as it was.
        if (enabled) autostartService.installAutostart() else autostartService.removeAutostart()
        preferenceManager.launchOnLogin = enabled
    }

    fun setNotificationsDisabled(disabled: Boolean) = preferenceManager.setNotificationsDisabled(disabled)

    fun setSyncDisabled(disabled: Boolean) = preferenceManager.setSyncDisabled(disabled)

    fun setVerboseLogging(enabled: Boolean) = loggingManager.setVerboseLogging(enabled)

    fun setSendAnalytics(enabled: Boolean) {
        // The choice is stored before the analytics service is switched, so it is kept even if
        // that call throws.
        preferenceManager.setSendAnalytics(enabled)
        analyticsService.setEnabled(enabled)
    }

    fun setSendErrorReports(enabled: Boolean) = preferenceManager.setSendErrorReports(enabled)
}
