/*
 * Maps an account's type to a CloudClient. Local storage gets one client that is shared by every
 * call. Dropbox gets a new client on each call.
 */
package dk.ixmerex.foldersync.services

import dk.ixmerex.android.providers.client.AppContextProviderImpl
import dk.ixmerex.android.providers.dropbox.DropboxClient
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.android.providers.file.FileProvider
import dk.ixmerex.foldersync.configuration.ApiKeysManager
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.database.repo.AccountRepository

/** The desktop's [CloudClientFactory]; its ctor (fixed by the module's binding) lists what cloud clients may need. */
class DesktopCloudClientFactory(
    private val preferenceManager: PreferenceManager,
    private val apiKeysManager: ApiKeysManager,
    private val accountRepository: AccountRepository,
    private val fileProvider: FileProvider,
    private val encryptionService: EncryptionService,
) : CloudClientFactory {
    /**
     * Created once with the factory and handed out for every local-storage account.
     */
    private val localClient = LocalStorageClient()

    override fun getClient(account: Account) = when (account.type) {
        CloudClientType.LocalStorage -> localClient
        // The account is read again by id so the client gets the stored token, which may be newer
        // than the passed copy's (e.g. saved after a sign-in). The passed account is used when the
        // repository has none under that id. The context is rebuilt on each call, so changed
        // logging or key-store preferences apply to the next client.
        CloudClientType.Dropbox -> DropboxClient(
            accountRepository.getAccount(account.id) ?: account,
            AppContextProviderImpl(preferenceManager.getLoggingHttpBody(), preferenceManager.useSystemKeyStore),
        )
    }
}
