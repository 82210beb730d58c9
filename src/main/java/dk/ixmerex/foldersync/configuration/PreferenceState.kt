package dk.ixmerex.foldersync.configuration

import dk.ixmerex.foldersync.domain.models.ThemeSelection

/** The settings the UI shows and reacts to, emitted as one value whenever any of them changes. */
data class PreferenceState(
    val theme: PreferenceTheme,
    val themeSelection: ThemeSelection,
    val language: String,
    val showBottomMenuTitles: Boolean,
    val closeToTrayEnabled: Boolean,
    val alwaysShowTrayIcon: Boolean,
    val startMinimizedToTray: Boolean,
    val launchOnLogin: Boolean,
    val mainMenuCollapsed: Boolean,
    val syncDisabled: Boolean,
)
