/*
 * Holds one immutable snapshot of what the desktop window shows: startup phase, app identity,
 * trial flag, theme and language choices, tray and main-menu flags, and the current notifications.
 */
package dk.ixmerex.desktop.foldersync.main

import dk.ixmerex.foldersync.configuration.PreferenceTheme
import dk.ixmerex.foldersync.domain.models.ThemeSelection
import dk.ixmerex.foldersync.services.NotificationData

data class DesktopUiState(
    val startDestination: AppPhase,
    val appName: String,
    val appVersion: String,
    val isTrial: Boolean,
    val themeLightSelection: ThemeSelection,
    val theme: PreferenceTheme,
    val languageCode: String,
    val closeToTray: Boolean,
    val alwaysShowTrayIcon: Boolean,
    val mainMenuCollapsed: Boolean,
    val mainMenuShown: Boolean,
    val showAccessPrompt: Boolean,
    val notifications: List<NotificationData>,
    val uiEvent: NavigationEvent? = null,
    val uiDialog: UiDialog? = null,
)
