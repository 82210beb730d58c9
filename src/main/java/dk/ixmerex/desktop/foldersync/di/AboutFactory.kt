/*
 * Builds an AboutViewModel by resolving each of its eight dependencies from the Koin scope by
 * type, in the order the named arguments are written. The lambda has the (Scope, ParametersHolder)
 * shape that Koin uses for definitions.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.ui.settings.AboutViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.services.AutostartService
import dk.ixmerex.foldersync.services.AppStartupTasks
import dk.ixmerex.foldersync.services.DeviceInfoService
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.services.PermissionService
import dk.ixmerex.foldersync.sync.SyncManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * If any of these types is unbound, Koin throws at that get call and the view model is never
 * constructed.
 */
val AboutFactory = { scope: Scope, arg: ParametersHolder ->
    AboutViewModel(
        permissionService = scope.get<PermissionService>(),
        preferenceManager = scope.get<PreferenceManager>(),
        deviceInfoService = scope.get<DeviceInfoService>(),
        syncManager = scope.get<SyncManager>(),
        appStartupTasks = scope.get<AppStartupTasks>(),
        settingsService = scope.get<SettingsService>(),
        autostartService = scope.get<AutostartService>(),
        licenseManager = scope.get<LicenseManager>(),
    )
}
