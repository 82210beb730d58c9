package dk.ixmerex.android.foldersync.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.services.AppStartupTasks
import dk.ixmerex.foldersync.services.AutostartService
import dk.ixmerex.foldersync.services.DeviceInfoService
import dk.ixmerex.foldersync.services.PermissionService
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.SyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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
) : ViewModel() {
    private val _state = MutableStateFlow(AboutUiState(preferenceManager.appName, preferenceManager.appVersion))
    val state: StateFlow<AboutUiState> = _state

    /** Reads the state again (the licence or access may have changed on another page). */
    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            if (deviceInfoService.deviceInfo == null) deviceInfoService.init()
            val device = deviceInfoService.deviceInfo
            _state.update {
                it.copy(
                    system = device?.let { d -> "${d.osName} ${d.osVersion} (${d.deviceName})" }.orEmpty(),
                    licensed = licenseManager.isLicensed(),
                    trial = licenseManager.isTrialActive(),
                    storageAccess = permissionService.hasStorageAccess(),
                )
            }
        }
    }
}
