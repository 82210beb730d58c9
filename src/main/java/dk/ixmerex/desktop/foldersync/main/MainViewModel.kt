/*
 * Keeps the desktop main window's UI state in one StateFlow. The state is first built from
 * preferences, license and login checks, then kept current by two coroutines started in init: one
 * mirrors preference changes and one mirrors the notification list. UI actions arrive through
 * handleEvent and the tray callbacks. Some change the state directly. Others only write a
 * preference, and the change reaches the state through the preference collector. The startup phase
 * is chosen by resolveStartupStep and checked again by refreshLicense.
 */
package dk.ixmerex.desktop.foldersync.main

import dk.ixmerex.android.foldersync.ui.settings.CHANGES_VERSION
import dk.ixmerex.android.foldersync.ui.welcome.ONBOARDING_VERSION
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.configuration.PreferenceTheme
import dk.ixmerex.foldersync.domain.models.toThemeSelection
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.localization.LanguageHelper
import dk.ixmerex.foldersync.services.ErrorReportingManager
import dk.ixmerex.foldersync.services.LoginService
import dk.ixmerex.foldersync.services.NotificationManager
import dk.ixmerex.foldersync.services.NotificationsState
import dk.ixmerex.foldersync.services.ScheduledJobsManager
import dk.ixmerex.foldersync.tasks.TaskRunner
import dk.ixmerex.kotlin.util.logging.LogTags
import dk.ixmerex.kotlin.util.logging.Logger
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val preferenceManager: PreferenceManager,
    private val notificationManager: NotificationManager,
    private val taskRunner: TaskRunner,
    private val licenseManager: LicenseManager,
    private val loginService: LoginService,
    private val errorReportingManager: ErrorReportingManager,
    private val scheduledJobsManager: ScheduledJobsManager,
) {
    /**
     * Both init collectors and syncAll launch into this scope, so their work runs on the IO
     * dispatcher under one parent Job.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.IO)

    /**
     * Property initializers run before init, so this snapshot exists before any collector runs.
     * Notifications stay empty until the notification flow emits, and resolveStartupStep is
     * evaluated twice.
     */
    private val _state = MutableStateFlow(
        DesktopUiState(
            startDestination = resolveStartupStep(),
            appName = preferenceManager.appName,
            appVersion = preferenceManager.appVersion,
            isTrial = licenseManager.isTrialActive(),
            themeLightSelection = preferenceManager.nightTheme.toThemeSelection(),
            theme = preferenceManager.theme,
            languageCode = Locale.getDefault().toLanguageTag(),
            closeToTray = preferenceManager.closeToTrayEnabled,
            alwaysShowTrayIcon = preferenceManager.alwaysShowTrayIcon,
            mainMenuCollapsed = preferenceManager.mainMenuCollapsed,
            mainMenuShown = resolveStartupStep() == AppPhase.Normal,
            showAccessPrompt = loginService.needsAccessPrompt(),
            notifications = emptyList(),
        )
    )
    /**
     * Read-only view; all writes go through _state.update.
     */
    val state: StateFlow<DesktopUiState> = _state

    init {
        scope.launch {
            // On each preference emission the default Locale is reset from LanguageHelper, then
            // six fields are copied in. Fields not listed, such as notifications, uiEvent and
            // uiDialog, keep their current values.
            preferenceManager.preferenceState.collect { prefState ->
                Locale.setDefault(Locale.forLanguageTag(LanguageHelper.getLanguageTag()))
                _state.update {
                    it.copy(
                        themeLightSelection = prefState.themeSelection,
                        theme = prefState.theme,
                        languageCode = prefState.language,
                        closeToTray = prefState.closeToTrayEnabled,
                        alwaysShowTrayIcon = prefState.alwaysShowTrayIcon,
                        mainMenuCollapsed = prefState.mainMenuCollapsed,
                    )
                }
            }
        }
        scope.launch {
            // collectLatest drops an unfinished applyNotifications call when a newer
            // NotificationsState arrives, so only the latest list is applied.
            notificationManager.notificationsFlow().collectLatest { state ->
                applyNotifications(state)
            }
        }
    }

    fun handleEvent(uiEvent: UiEvent) {
        when (uiEvent) {
            is UiEvent.ResetUiEvent -> {
                // Clears the one-shot event and dialog together after the UI has handled them.
                _state.update { it.copy(uiEvent = null, uiDialog = null) }
            }

            is UiEvent.ExitApplication -> {
                // Exit is not done here; only ExitDialog is raised for the UI to confirm.
                _state.update { it.copy(uiDialog = UiDialog.ExitDialog) }
            }

            is UiEvent.SetLanguage -> {
                LanguageHelper.setLanguage(uiEvent.languageTag)
                // Only the language part of the default Locale is stored, for example "da" from
                // "da-DK", while the initial state holds the full tag.
                val code = Locale.getDefault().language
                _state.update { it.copy(languageCode = code) }
            }

            is UiEvent.ToggleNightMode -> {
                // Writes the preference only; the state changes when the preference collector sees
                // the new value.
                cycleNightTheme()
            }

            is UiEvent.ToggleTheme -> {
                cycleTheme()
            }

            is UiEvent.SetMainMenuCollapsed -> {
                // As with the theme toggles, the state follows through the preference flow, not by
                // a direct update here.
                preferenceManager.mainMenuCollapsed = uiEvent.isCollapsed
            }

            is UiEvent.ShowPreferences -> {
                _state.update { it.copy(uiEvent = NavigationEvent.ShowPreferences) }
            }


            is UiEvent.CheckOnboardingState -> {
                // Re-checks the license and trial and either navigates to licensing or refreshes
                // the menu flags.
                refreshLicense()
            }

            is UiEvent.CancelTask -> {
                taskRunner.cancelTask(uiEvent.taskId)
            }

            is UiEvent.CancelNotification -> {
                notificationManager.cancelNotification(uiEvent.notificationData.id)
            }

            is UiEvent.MarkNotificationsAsRead -> {
                notificationManager.markNotificationsAsRead()
            }

            is UiEvent.ClearNotifications -> {
                notificationManager.clearNotifications()
            }
        }
    }

    fun handleError(e: Exception) {
        // Only the message text is passed on, and it may be null.
        errorReportingManager.reportError(e.message)
    }

    fun onTrayToggle(enabled: Boolean) {
        // true restores the window; false raises the access prompt only when the login service
        // asks for one.
        if (enabled) {
            loginService.restoreWindow()
        } else if (loginService.needsAccessPrompt()) {
            _state.update { it.copy(showAccessPrompt = true) }
        }
    }

    /** The window was minimised (true) or shown again (false): the same as the tray hiding or showing it. */
    fun isMinimized(minimized: Boolean) = onTrayToggle(!minimized)

    fun dismissDialog() {
        // Hides only the access prompt; uiDialog is cleared by ResetUiEvent instead.
        _state.update { it.copy(showAccessPrompt = false) }
    }

    fun syncAll() {
        scope.launch(Dispatchers.IO) {
            try {
                // Exceptions thrown while scheduling are logged, not rethrown, so the caller never
                // sees them.
                scheduledJobsManager.scheduleSyncAll(true, false)
            } catch (ex: Exception) {
                Logger.error(LogTags.of(this), ex, "Error starting sync all")
            }
        }
    }

    private fun applyNotifications(state: NotificationsState) {
        // The list is stored in the reverse order of NotificationsState.notifications.
        _state.update { it.copy(notifications = state.notifications.reversed()) }
    }

    private fun cycleNightTheme() {
        val nightTheme = preferenceManager.nightTheme
        // Steps 0→1→2→0. Any value of 2 or more wraps to 0, and a negative value such as -1
        // becomes 0.
        val next = if (nightTheme >= 2) 0 else nightTheme + 1
        preferenceManager.nightTheme = next
    }

    // Cycles FolderSync -> Classic -> Monochrome -> FolderSync; MaterialYou continues at Classic
    fun cycleTheme() {
        // Reads the theme from the state, not from preferences. Two quick toggles before the
        // collector updates the state both compute the same next theme.
        val next = when (_state.value.theme) {
            PreferenceTheme.FolderSync -> PreferenceTheme.Classic
            PreferenceTheme.MaterialYou -> PreferenceTheme.Classic
            PreferenceTheme.Classic -> PreferenceTheme.Monochrome
            PreferenceTheme.Monochrome -> PreferenceTheme.FolderSync
        }
        preferenceManager.theme = next
    }

    private fun resolveStartupStep(): AppPhase {
        return when {
            // The order sets priority. Onboarding wins, then licensing, then changelog. For
            // example, an unlicensed user with an expired trial and an old changes version gets
            // Licensing.
            preferenceManager.getOnBoardingVersion() < ONBOARDING_VERSION -> AppPhase.Onboarding
            !licenseManager.isLicensed() && (!licenseManager.hasTrialExpiry() || licenseManager.isTrialExpired()) -> AppPhase.Licensing
            preferenceManager.getChangesVersion() < CHANGES_VERSION -> AppPhase.Changelog
            else -> AppPhase.Normal
        }
    }

    private fun refreshLicense() {
        // Without a license or an active trial, the menu is hidden and licensing is shown.
        // Otherwise the menu is shown only when the startup phase is Normal, so a pending
        // changelog keeps it hidden.
        if (!licenseManager.isLicensed() && !licenseManager.isTrialActive()) {
            _state.update { it.copy(isTrial = false, mainMenuShown = false, uiEvent = NavigationEvent.ShowLicensing) }
        } else {
            _state.update {
                it.copy(
                    isTrial = licenseManager.isTrialActive(),
                    mainMenuShown = resolveStartupStep() == AppPhase.Normal
                )
            }
        }
    }
}
