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

data class AboutUiState(
    val appName: String,
    val appVersion: String,
    val system: String = "",
    val licensed: Boolean = false,
    val trial: Boolean = false,
    val storageAccess: Boolean = true,
)

/** What the About page shows: the program's version, the machine, licence state and storage access. */
class AboutViewModel(
    private val permissionService: PermissionService,
    preferenceManager: PreferenceManager,
    private val deviceInfoService: DeviceInfoService,
    syncManager: SyncManager,
    appStartupTasks: AppStartupTasks,
    settingsService: SettingsService,
    autostartService: AutostartService,
    private val licenseManager: LicenseManager,
) : StateViewModel<AboutUiState>(AboutUiState(preferenceManager.appName, preferenceManager.appVersion)) {
    /** Reads the state again (the licence or access may have changed on another page). */
    fun refresh() = io {
        if (deviceInfoService.deviceInfo == null) deviceInfoService.init()
        val device = deviceInfoService.deviceInfo
        update {
            it.copy(
                system = device?.let { d -> "${d.osName} ${d.osVersion} (${d.deviceName})" }.orEmpty(),
                licensed = licenseManager.isLicensed(),
                trial = licenseManager.isTrialActive(),
                storageAccess = permissionService.hasStorageAccess(),
            )
        }
    }
}
