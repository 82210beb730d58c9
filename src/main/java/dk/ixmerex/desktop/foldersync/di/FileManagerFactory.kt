/*
 * Builds a FileManagerViewModel from nine collaborators resolved by type from the Koin scope:
 * repositories, file access services, a task runner and platform information.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.ui.filemanager.FileManagerViewModel
import dk.ixmerex.android.providers.file.FileProvider
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FavoritesRepo
import dk.ixmerex.foldersync.services.AccountService
import dk.ixmerex.foldersync.services.FileSystemService
import dk.ixmerex.foldersync.services.FileOperationsService
import dk.ixmerex.foldersync.platform.PlatformInfo
import dk.ixmerex.foldersync.tasks.TaskRunner
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Types are resolved in the written argument order, from TaskRunner down to PlatformInfo, so the
 * first unbound type stops construction with a Koin exception. Each value the scope returns goes
 * straight to the constructor, so whether two view models share one AccountRepository depends on
 * how that type is registered.
 */
val FileManagerFactory = { scope: Scope, arg: ParametersHolder ->
    FileManagerViewModel(
        taskRunner = scope.get<TaskRunner>(),
        accountRepo = scope.get<AccountRepository>(),
        favoritesRepo = scope.get<FavoritesRepo>(),
        accountService = scope.get<AccountService>(),
        preferenceManager = scope.get<PreferenceManager>(),
        fileProvider = scope.get<FileProvider>(),
        fileSystemService = scope.get<FileSystemService>(),
        fileOperationsService = scope.get<FileOperationsService>(),
        platformInfo = scope.get<PlatformInfo>(),
    )
}
