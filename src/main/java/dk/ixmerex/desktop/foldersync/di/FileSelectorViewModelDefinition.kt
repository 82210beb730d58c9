/*
 * Koin definition that constructs a FileSelectorViewModel, resolving the account repository,
 * account service and file operations service by type from the calling scope each time it is
 * invoked.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.services.AccountService2
import dk.ixmerex.foldersync.services.FileOperationsService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class FileSelectorViewModelDefinition : Function2<Scope, ParametersHolder, FileSelectorViewModel> {
    /**
     * Arguments are passed by position, so the order of the get calls must match the constructor.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): FileSelectorViewModel = FileSelectorViewModel(
        scope.get<AccountRepository>(),
        scope.get<AccountService2>(),
        scope.get<FileOperationsService>(),
    )
}
