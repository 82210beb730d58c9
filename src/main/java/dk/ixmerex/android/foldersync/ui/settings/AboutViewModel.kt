/*
 * Holds the About page's name and version, taken from the preference manager once when the view
 * model is built; nothing here updates the state afterwards.
 */
package dk.ixmerex.android.foldersync.ui.settings

import dk.ixmerex.android.foldersync.ui.StateViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.services.AppStartupTasks
import dk.ixmerex.foldersync.services.AutostartService
import dk.ixmerex.foldersync.services.DeviceInfoService
import dk.ixmerex.foldersync.services.PermissionService
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.SyncManager

/**
 * Both values are plain strings that are shown side by side in the About title.
 */
data class AboutUiState(val appName: String, val appVersion: String)

/** What the About page shows: the program's name and version. */
class AboutViewModel(
    permissionService: PermissionService,
    preferenceManager: PreferenceManager,
    deviceInfoService: DeviceInfoService,
    syncManager: SyncManager,
    appStartupTasks: AppStartupTasks,
    settingsService: SettingsService,
    autostartService: AutostartService,
    licenseManager: LicenseManager,
) : StateViewModel<AboutUiState>(AboutUiState(preferenceManager.appName, preferenceManager.appVersion))
