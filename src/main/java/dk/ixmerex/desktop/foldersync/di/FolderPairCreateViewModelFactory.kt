/*
 * Builds a FolderPairCreateViewModel from a SavedStateHandle, an account mapper, three
 * repositories and two services, all taken from a Koin scope. create does the lookups and the
 * constructor call, and invoke lets the factory be used as a Scope-and-parameters function.
 */
package dk.ixmerex.desktop.foldersync.di

import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairCreateViewModel
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.v2.FolderPairV2Repository
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.SettingsService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class FolderPairCreateViewModelFactory: Function2<Scope, ParametersHolder, FolderPairCreateViewModel> {
    /**
     * Kotlin evaluates the arguments left to right, so the seven lookups happen in the listed
     * order. If one fails, the earlier ones have already run and the exception propagates from
     * here.
     */
    fun create(scope: Scope, parametersHolder: ParametersHolder): FolderPairCreateViewModel {
        // Seven positional arguments whose order must match the FolderPairCreateViewModel
        // constructor. AccountRepository and FolderPairV2Repository are both fetched, so each needs its own
        // definition in scope.
        return FolderPairCreateViewModel(
            scope.get<SavedStateHandle>(null, null),
            scope.get<AccountMapper>(null, null),
            scope.get<AccountRepository>(null, null),
            scope.get<FolderPairRepository>(null, null),
            scope.get<FolderPairV2Repository>(null, null),
            scope.get<AnalyticsService>(null, null),
            scope.get<SettingsService>(null, null),
            )
    }

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): FolderPairCreateViewModel {
        return create(scope, parametersHolder)
    }
}
