/*
 * Koin definition for PermissionsViewModel. Invoke resolves five dependencies from the supplied
 * scope, including a SavedStateHandle, and passes them to the constructor by position.
 */
package dk.ixmerex.desktop.foldersync.di

import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.ui.permissions.PermissionsViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.FileOperationsService
import dk.ixmerex.foldersync.services.FileService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PermissionsViewModelDefinition : Function2<Scope, ParametersHolder, PermissionsViewModel> {
    /**
     * FileService and FileOperationsService are separate lookups, and the order of the get calls
     * must stay in step with the constructor's parameters.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): PermissionsViewModel = PermissionsViewModel(
        scope.get<SavedStateHandle>(),
        scope.get<PreferenceManager>(),
        scope.get<AccountService3>(),
        scope.get<FileService>(),
        scope.get<FileOperationsService>(),
    )
}
