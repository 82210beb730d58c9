/*
 * Loads all accounts, system ones included, maps each to a list item through the account mapper
 * and publishes the list. The state stays in loading until the first refresh call finishes.
 */
package dk.ixmerex.android.foldersync.ui.accounts

import dk.ixmerex.android.foldersync.ui.StateViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import dk.ixmerex.foldersync.domain.mappers.AccountUiItem
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.SettingsService

/**
 * loading starts true, and only refresh sets it to false.
 */
data class AccountListUiState(val loading: Boolean = true, val accounts: List<AccountUiItem> = emptyList())

/** The accounts, the built-in local one included, each with the number of folder pairs on it. */
class AccountListViewModel(
    private val accountRepository: AccountRepository,
    accountService: AccountService3,
    private val accountMapper: AccountMapper,
    preferenceManager: PreferenceManager,
    settingsService: SettingsService,
    analyticsService: AnalyticsService,
) : StateViewModel<AccountListUiState>(AccountListUiState()) {
    fun refresh() = io {
        val accounts = accountRepository.getAccountsList(includeSystemAccounts = true).map(accountMapper::toUiItem)
        // Replaces the whole state, so a new load never merges with an earlier one.
        _state.value = AccountListUiState(loading = false, accounts = accounts)
    }
}
