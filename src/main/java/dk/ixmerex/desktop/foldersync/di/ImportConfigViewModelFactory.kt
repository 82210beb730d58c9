/*
 * Assembles an ImportConfigViewModel from eight dependencies resolved in a Koin scope: two
 * repositories, five services and the PreferenceManager. create builds the object and invoke
 * forwards to it.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.ui.importconfig.ImportConfigViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.services.AccountService
import dk.ixmerex.foldersync.services.ImportService
import dk.ixmerex.foldersync.services.EncryptionService
import dk.ixmerex.foldersync.services.FileService
import dk.ixmerex.foldersync.services.FolderPairService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ImportConfigViewModelFactory: Function2<Scope, ParametersHolder, ImportConfigViewModel> {
    fun create(scope: Scope, parametersHolder: ParametersHolder): ImportConfigViewModel {
        // The arguments are positional, so any reordering here must be matched by the
        // ImportConfigViewModel constructor. All eight types need a definition visible from the
        // scope.
        return ImportConfigViewModel(
            scope.get<AccountRepository>(null, null),
            scope.get<FolderPairRepository>(null, null),
            scope.get<FolderPairService>(null, null),
            scope.get<ImportService>(null, null),
            scope.get<EncryptionService>(null, null),
            scope.get<AccountService>(null, null),
            scope.get<FileService>(null, null),
            scope.get<PreferenceManager>(null, null),
            )
    }

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ImportConfigViewModel {
        return create(scope, parametersHolder)
    }
}
