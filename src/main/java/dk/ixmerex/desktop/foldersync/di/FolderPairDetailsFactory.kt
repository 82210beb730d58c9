/*
 * Builds a FolderPairDetailsViewModel for Koin by resolving thirteen dependencies from the scope,
 * including the SavedStateHandle, and handing them to the constructor positionally; the params
 * holder is ignored.
 */
package dk.ixmerex.desktop.foldersync.di

import androidx.lifecycle.SavedStateHandle

import dk.ixmerex.android.foldersync.ui.folderpairs.v1.FolderPairDetailsViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.WebhooksRepo
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.SyncRuleRepository
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import dk.ixmerex.foldersync.domain.mappers.FolderPairMapper
import dk.ixmerex.foldersync.services.AppStartupTasks
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.SyncManager

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class FolderPairDetailsFactory : Function2<Scope, ParametersHolder, FolderPairDetailsViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): FolderPairDetailsViewModel {
        // SavedStateHandle must be resolvable from this scope; if nothing provides it, scope.get
        // throws and no view model is created.
        val savedStateHandle = scope.get<SavedStateHandle>()
        val folderPairRepo = scope.get<FolderPairRepository>()
        val accountRepo = scope.get<AccountRepository>()
        // SyncRuleRepository is resolved twice and fills two separate constructor slots; whether
        // both get the same instance depends on how Koin defines that type.
        val syncRuleRepo = scope.get<SyncRuleRepository>()
        val syncRuleRepository = scope.get<SyncRuleRepository>()
        val webhooksRepo = scope.get<WebhooksRepo>()
        val syncManager = scope.get<SyncManager>()
        val appStartupTask = scope.get<AppStartupTasks>()
        val folderPairMapper = scope.get<FolderPairMapper>()
        val accountMapper = scope.get<AccountMapper>()
        val accountService = scope.get<AccountService3>()
        val preferenceManager = scope.get<PreferenceManager>()
        val settingsService = scope.get<SettingsService>()
        // Arguments are positional and must follow the constructor's parameter order; where
        // parameters share a type, a wrong order still compiles.
        return FolderPairDetailsViewModel(
            savedStateHandle,
            folderPairRepo,
            accountRepo,
            syncRuleRepo,
            syncRuleRepository,
            webhooksRepo,
            syncManager,
            appStartupTask,
            folderPairMapper,
            accountMapper,
            accountService,
            preferenceManager,
            settingsService,
        )
    }
}
