/*
 * Builds an AccountDetailsViewModel from nine dependencies, each pulled from the Koin scope by
 * type as the named arguments are evaluated from top to bottom.
 */
package dk.ixmerex.desktop.foldersync.di

import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.ui.accounts.AccountDetailsViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import dk.ixmerex.foldersync.services.AccountService
import dk.ixmerex.foldersync.services.AccountAccessService
import dk.ixmerex.foldersync.services.EncryptionService
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.services.PermissionService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * SavedStateHandle is resolved from the scope just like the services, so the scope this lambda
 * runs in must hold a binding for it. A missing binding for it or for any later type throws before
 * the view model exists, and the types below the failing one are not resolved.
 */
val AccountDetailsFactory = { scope: Scope, arg: ParametersHolder ->
    AccountDetailsViewModel(
        savedStateHandle = scope.get<SavedStateHandle>(),
        accountService = scope.get<AccountService>(),
        encryptionService = scope.get<EncryptionService>(),
        accountRepo = scope.get<AccountRepository>(),
        accountMapper = scope.get<AccountMapper>(),
        preferenceManager = scope.get<PreferenceManager>(),
        accountAccessService = scope.get<AccountAccessService>(),
        settingsService = scope.get<SettingsService>(),
        permissionService = scope.get<PermissionService>(),
    )
}
