/*
 * Wires a DebugViewModel to the folder pair and account repositories and the PreferenceManager
 * found in a Koin scope, with invoke forwarding to create.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.desktop.foldersync.main.DebugViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Produces a DebugViewModel; Koin registers the result under that type.
 */
class DebugViewModelFactory: Function2<Scope, ParametersHolder, DebugViewModel> {
    fun create(scope: Scope, parametersHolder: ParametersHolder): DebugViewModel {
        // If any of the three types has no definition in the scope, get throws, and the exception
        // leaves create before a view model is built.
        return DebugViewModel(
            scope.get<FolderPairRepository>(null, null),
            scope.get<AccountRepository>(null, null),
            scope.get<PreferenceManager>(null, null),
            )
    }

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): DebugViewModel {
        return create(scope, parametersHolder)
    }
}
