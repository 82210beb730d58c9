/*
 * Koin definition that constructs SettingsViewModel from nine dependencies resolved from the
 * scope. They cover the account, settings, preference, file access, database backup, error
 * reporting, analytics, folder pair and sync services. Nothing is resolved until invoke runs.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.ui.settings.SettingsViewModel
import dk.ixmerex.android.providers.file.FileProvider
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.DatabaseBackupService
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.ErrorReportingManager
import dk.ixmerex.foldersync.services.FolderPairService
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.SyncManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SettingsViewModelDefinition : Function2<Scope, ParametersHolder, SettingsViewModel> {
    /**
     * FileProvider is resolved by its exact type, so the scope needs a registration under that
     * class. Any get call whose type is not registered makes the whole construction fail.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SettingsViewModel = SettingsViewModel(
        scope.get<AccountService3>(),
        scope.get<SettingsService>(),
        scope.get<FileProvider>(),
        scope.get<PreferenceManager>(),
        scope.get<DatabaseBackupService>(),
        scope.get<ErrorReportingManager>(),
        scope.get<AnalyticsService>(),
        scope.get<FolderPairService>(),
        scope.get<SyncManager>(),
    )
}
