/*
 * Builds an AccountListViewModel for Koin by resolving its six collaborators from the given scope
 * and passing them to the constructor in order; the params holder is never read.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.ui.accounts.AccountListViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.SettingsService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Implementing Function2 lets an instance act directly as a Koin definition lambda; every
 * dependency must already be registered, or scope.get throws before any view model exists.
 */
class AccountListFactory : Function2<Scope, ParametersHolder, AccountListViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): AccountListViewModel {
        val accountRepository = scope.get<AccountRepository>()
        val accountService = scope.get<AccountService3>()
        val accountMapper = scope.get<AccountMapper>()
        val preferenceManager = scope.get<PreferenceManager>()
        val settingsService = scope.get<SettingsService>()
        val analyticsService = scope.get<AnalyticsService>()
        // Arguments are positional and must follow the constructor's parameter order.
        return AccountListViewModel(
            accountRepository,
            accountService,
            accountMapper,
            preferenceManager,
            settingsService,
            analyticsService,
        )
    }
}
