/*
 * Registers, in one Koin module, the desktop FolderSync app's services, HTTP clients, OrmLite
 * database with its repositories, automation and sync managers, mappers and view models. The
 * top-level module value runs defineDefinitions once, which computes an app data folder and a
 * preferences node path and captures both in the definitions that need files or settings. Most
 * entries are singletons built on first lookup and then shared. The screen view models other than
 * MainViewModel, the folder-pair v2 use case and AppContextProvider are factories that build a new
 * object per lookup, and LoggingManager is built eagerly at start. Constructor arguments come from
 * get(), so every type a constructor needs must be registered in a loaded module.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.android.foldersync.lib.database.DatabaseBackupServiceImpl
import dk.ixmerex.android.foldersync.lib.database.DatabaseHelper
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteAccountsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteFavoritesRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteFolderPairsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSettingsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncLogsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncRulesRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncedFilesRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteWebhooksRepo
import dk.ixmerex.android.foldersync.lib.database.repo.automation.OrmLiteAutomationActionsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.automation.OrmLiteAutomationConditionsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.automation.OrmLiteAutomationEventLogsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.automation.OrmLiteAutomationEventsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.v2.OrmLiteFolderPairsRepoV2
import dk.ixmerex.android.foldersync.lib.database.repo.v2.OrmLiteSyncLogsRepoV2
import dk.ixmerex.android.foldersync.lib.database.repo.v2.OrmLiteSyncedFilesRepoV2
import dk.ixmerex.android.foldersync.lib.database.repo.v2.OrmLiteWebhooksRepoV2
import dk.ixmerex.android.foldersync.login.LoginViewModel
import dk.ixmerex.android.foldersync.task.TaskViewModel
import dk.ixmerex.android.foldersync.ui.accounts.AccountDetailsViewModel
import dk.ixmerex.android.foldersync.ui.accounts.AccountListViewModel
import dk.ixmerex.android.foldersync.ui.dashboard.DashboardViewModel
import dk.ixmerex.android.foldersync.ui.filemanager.FileManagerViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairCreateViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairListViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.v1.FolderPairDetailsViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2DetailsViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2State
import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2UseCaseImpl
import dk.ixmerex.android.foldersync.ui.importconfig.ImportConfigViewModel
import dk.ixmerex.android.foldersync.ui.licensing.LicensingViewModel
import dk.ixmerex.android.foldersync.ui.permissions.PermissionsViewModel
import dk.ixmerex.android.foldersync.ui.privacy.PrivacyPolicyViewModel
import dk.ixmerex.android.foldersync.ui.settings.AboutViewModel
import dk.ixmerex.android.foldersync.ui.settings.ChangelogViewModel
import dk.ixmerex.android.foldersync.ui.settings.SettingsViewModel
import dk.ixmerex.android.foldersync.ui.synclog.SyncLogDetailsViewModel
import dk.ixmerex.android.foldersync.ui.synclog.SyncLogListViewModel
import dk.ixmerex.android.foldersync.ui.synclog.SyncQueueViewModel
import dk.ixmerex.android.foldersync.ui.synclog.SyncStatusViewModel
import dk.ixmerex.android.foldersync.ui.synclog.SyncUpcomingViewModel
import dk.ixmerex.android.foldersync.ui.welcome.WelcomeViewModel
import dk.ixmerex.android.providers.client.AppContextProvider
import dk.ixmerex.android.providers.client.AppContextProviderImpl
import dk.ixmerex.desktop.foldersync.di.AuthHeaderProvider
import dk.ixmerex.android.providers.client.config.HttpLogLevel
import dk.ixmerex.android.providers.file.FileProvider
import dk.ixmerex.android.providers.file.FileProviderImpl
import dk.ixmerex.desktop.foldersync.DesktopComponent
import dk.ixmerex.desktop.foldersync.VendorHolder
import dk.ixmerex.desktop.foldersync.analytics.AnalyticsTracker
import dk.ixmerex.desktop.foldersync.autostart.AutostartInstaller
import dk.ixmerex.desktop.foldersync.autostart.DesktopPreferenceManager
import dk.ixmerex.desktop.foldersync.autostart.InstantSyncManager
import dk.ixmerex.desktop.foldersync.autostart.LicenseFeatures
import dk.ixmerex.desktop.foldersync.autostart.LicenseKeyManager
import dk.ixmerex.desktop.foldersync.jobs.QuartzJobScheduler
import dk.ixmerex.desktop.foldersync.main.DebugViewModel
import dk.ixmerex.desktop.foldersync.main.MainViewModel
import dk.ixmerex.foldersync.automation.AutomationLogListViewModel
import dk.ixmerex.foldersync.automation.AutomationManager
import dk.ixmerex.foldersync.automation.AutomationManagerImpl
import dk.ixmerex.foldersync.automation.AutomationViewModel
import dk.ixmerex.foldersync.configuration.ApiKeysManager
import dk.ixmerex.foldersync.configuration.DesktopApiKeysManager
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.DatabaseBackupService
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.WebhooksRepo
import dk.ixmerex.foldersync.database.repo.FavoritesRepo
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.SyncRuleRepository
import dk.ixmerex.foldersync.database.repo.SettingRepository
import dk.ixmerex.foldersync.database.repo.SyncedFilesRepo
import dk.ixmerex.foldersync.database.repo.SyncLogsRepo
import dk.ixmerex.foldersync.database.repo.automation.AutomationLogRepository
import dk.ixmerex.foldersync.database.repo.automation.AutomationEventsRepo
import dk.ixmerex.foldersync.database.repo.automation.AutomationActionsRepo
import dk.ixmerex.foldersync.database.repo.automation.AutomationConditionsRepo
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import dk.ixmerex.foldersync.domain.mappers.FolderPairMapper
import dk.ixmerex.foldersync.encryption.FileEncryptionHelper
import dk.ixmerex.foldersync.encryption.JavaFileEncryptionHelper
import dk.ixmerex.foldersync.eventbus.EventBus
import dk.ixmerex.foldersync.eventbus.FolderSyncEventBus
import dk.ixmerex.foldersync.files.FileUtilities
import dk.ixmerex.foldersync.licensekey.LicenseKeyClient
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.platform.DesktopPlatformProcessBuilder
import dk.ixmerex.foldersync.platform.PlatformInfo
import dk.ixmerex.foldersync.services.AccessPromptHelper
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.AppAuthCallbackService
import dk.ixmerex.foldersync.services.AutostartService
import dk.ixmerex.foldersync.services.BackendConfigService
import dk.ixmerex.foldersync.services.BatteryStateManager
import dk.ixmerex.foldersync.services.CloudClientFactory
import dk.ixmerex.foldersync.services.DefaultAccessPromptHelper
import dk.ixmerex.foldersync.services.DefaultBatteryStateManager
import dk.ixmerex.foldersync.services.DefaultKeepAwakeService
import dk.ixmerex.foldersync.services.DefaultMediaScannerService
import dk.ixmerex.foldersync.services.DefaultNetworkManager
import dk.ixmerex.foldersync.services.DefaultRestoreManager
import dk.ixmerex.foldersync.services.DefaultSyncServiceManager
import dk.ixmerex.foldersync.services.DesktopBackendConfigService
import dk.ixmerex.foldersync.services.DesktopCloudClientFactory
import dk.ixmerex.foldersync.services.DesktopLoggingManager
import dk.ixmerex.foldersync.services.DesktopNotificationHandler
import dk.ixmerex.foldersync.services.DesktopPermissionsManager
import dk.ixmerex.foldersync.services.DesktopPlatformFeatures
import dk.ixmerex.foldersync.services.DesktopStorageLocationsService
import dk.ixmerex.foldersync.services.EncryptionService
import dk.ixmerex.foldersync.services.ErrorReportingManager
import dk.ixmerex.foldersync.services.FolderSyncNotificationManager
import dk.ixmerex.foldersync.services.InstantSyncService
import dk.ixmerex.foldersync.services.KeepAwakeService
import dk.ixmerex.foldersync.services.KmpEncryptionService
import dk.ixmerex.foldersync.services.LicensedFeaturesService
import dk.ixmerex.foldersync.services.LoggingManager
import dk.ixmerex.foldersync.services.LoginService
import dk.ixmerex.foldersync.services.MediaScannerService
import dk.ixmerex.foldersync.services.NetworkManager
import dk.ixmerex.foldersync.services.NotificationHandler
import dk.ixmerex.foldersync.services.NotificationManager
import dk.ixmerex.foldersync.services.PermissionsManager
import dk.ixmerex.foldersync.services.PlatformFeatures
import dk.ixmerex.foldersync.services.RestoreManager
import dk.ixmerex.foldersync.services.ScheduledJobsManager
import dk.ixmerex.foldersync.services.SentryErrorReportingManager
import dk.ixmerex.foldersync.services.StorageLocationsService
import dk.ixmerex.foldersync.services.SyncServiceManager
import dk.ixmerex.foldersync.sync.AppSyncManager
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import dk.ixmerex.foldersync.tasks.FolderSyncTaskManager
import dk.ixmerex.foldersync.tasks.FolderSyncTaskResultManager
import dk.ixmerex.foldersync.tasks.TaskResultManager
import dk.ixmerex.foldersync.tasks.TaskRunner
import dk.ixmerex.foldersync.util.DesktopFileUtilities
import dk.ixmerex.foldersync.webhooks.WebhookManager
import dk.ixmerex.foldersync.webhooks.WebhookService
import dk.ixmerex.kotlin.platform.files.AppDataPaths
import dk.ixmerex.storage.db.desktop.DatabaseHelperImpl
import java.io.File
import org.koin.core.module.Module
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module
import dk.ixmerex.desktop.foldersync.DesktopPreferences
import dk.ixmerex.foldersync.configuration.ServiceProperties
import dk.ixmerex.foldersync.configuration.serviceUrl
import dk.ixmerex.foldersync.services.AccountAccessService
import dk.ixmerex.foldersync.services.AccountService
import dk.ixmerex.foldersync.services.AutomationService
import dk.ixmerex.foldersync.services.DeviceInfoService
import dk.ixmerex.foldersync.services.FileOperationsService
import dk.ixmerex.foldersync.services.FileService
import dk.ixmerex.foldersync.services.FileSystemService
import dk.ixmerex.foldersync.services.FolderPairService
import dk.ixmerex.foldersync.services.ImportService
import dk.ixmerex.foldersync.services.PermissionService
import dk.ixmerex.foldersync.services.SettingsService

// Koin module wiring the desktop app's services, repositories and view models
val module: Module = module {
    // The module lambda runs when this top-level value is initialised, so the data path lookup
    // inside defineDefinitions happens at that moment, not when an object is first requested.
    defineDefinitions()
}

// Header provider attached to the licensing client
private class LicensingAuthHeaderProvider : AuthHeaderProvider()

/**
 * Only declares definitions and creates no objects itself, apart from computing the two paths, so
 * the order of entries here does not decide the order in which instances are built. Koin builds
 * each one when it is first resolved.
 */
private fun Module.defineDefinitions() {

    /**
     * Computed once and captured by logging, preferences, the database helper, the backup service
     * and the three users of the temp folder. Every path built below sits under this directory.
     */
    val dataPath = AppDataPaths.getAppDataPath("FolderSync")

    /**
     * The same string goes to DesktopPreferenceManager and to DesktopPreferences, so changing it
     * here moves both together.
     */
    val nodePath = "/dk/ixmerex/desktop/foldersync"

    single<LoginService> { AppAuthCallbackService() }
    single<TaskResultManager> { FolderSyncTaskResultManager() }
    /**
     * Nine positional get() calls, one per constructor parameter, each resolved by that
     * parameter's declared type. Adding or removing a FolderSyncTaskManager dependency means
     * adding or removing a get() here and registering the new type.
     */
    single<TaskRunner> { FolderSyncTaskManager(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single<FileEncryptionHelper> { JavaFileEncryptionHelper() }
    /**
     * The definition is a ready-made value rather than a lambda written here, and bind adds
     * AccessPromptHelper as a second lookup type for the same single instance.
     */
    single(definition = DefaultAccessPromptFactory).bind<AccessPromptHelper>()
    single(definition = AutomationManagerFactory).bind<AutomationManager>()
    /**
     * Registered only under its concrete type, so consumers must ask for FileSyncObserverService
     * itself.
     */
    single { FileSyncObserverService() }
    /**
     * No bind here, so this singleton can only be looked up by the type its factory produces.
     */
    single(definition = WebhookManagerFactory)
    single<SyncManager> {
        // There are twenty-three get() calls, twelve then eleven, and they must match
        // AppSyncManager's parameter count. The first SyncManager lookup also creates each
        // resolved dependency that does not exist yet.
        AppSyncManager(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
        )
    }

    /**
     * This is a factory, not a single, so each lookup reads the current HTTP body logging and
     * system key store settings and builds a fresh provider. Singletons built from it, such as
     * WebhookService and LicenseKeyClient, keep the settings that were in effect at their first
     * lookup.
     */
    factory<AppContextProvider> {
        val preferenceManager = get<PreferenceManager>()
        AppContextProviderImpl(
            preferenceManager.getLoggingHttpBody(),
            preferenceManager.useSystemKeyStore,
        )
    }

    single<WebhookService> {
        // Uses a 30 second timeout with logging on and no auth header provider, unlike the
        // licensing client. The date pattern produces timestamps with milliseconds and a numeric
        // zone offset such as +0100.
        get<AppContextProvider>()
            .createClient(
                WebhookService::class.java,
                baseUrl = "https://www.syncvendor.example",
                userAgent = "FolderSync Desktop",
                logLevel = HttpLogLevel.Default,
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                timeoutSeconds = 30,
                loggingEnabled = true,
                authHeaderProvider = null,
            )
    }

    single<SyncServiceManager> {
        DefaultSyncServiceManager()
    }

    single<KeepAwakeService> {
        DefaultKeepAwakeService()
    }

    single<MediaScannerService> { DefaultMediaScannerService() }
    single<RestoreManager> { DefaultRestoreManager() }
    single<BatteryStateManager> { DefaultBatteryStateManager() }
    single<NetworkManager> { DefaultNetworkManager() }
    single<PermissionsManager> { DesktopPermissionsManager() }
    single<BackendConfigService> { DesktopBackendConfigService() }
    /**
     * The database encryption key is read only once, when this singleton is first resolved, so a
     * key stored later in PreferenceManager does not reach this instance.
     */
    single<EncryptionService> { KmpEncryptionService(get<PreferenceManager>().getDbEncryptionKey()) }

    single<LicenseKeyClient> {
        // Unlike the webhook client, this one uses a 60 second timeout, turns logging off and
        // sends an auth header through a LicensingAuthHeaderProvider created with this client. The
        // base URL comes from serviceUrl, given a property key and a literal.
        get<AppContextProvider>()
            .createClient(
                LicenseKeyClient::class.java,
                baseUrl = serviceUrl(ServiceProperties.LICENSING_URL, "https://licensing.syncvendor.example"),
                userAgent = "FolderSync Desktop",
                logLevel = HttpLogLevel.Default,
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                timeoutSeconds = 60,
                loggingEnabled = false,
                sendAuthHeader = true,
                authHeaderProvider = LicensingAuthHeaderProvider(),
            )
    }

    // single with bind registers one instance that can be looked up both as FolderSyncEventBus
    // and as EventBus.
    single(definition = FolderSyncEventBusFactory).apply {
        bind<EventBus>()
    }
    /**
     * Registered under its own type and, through bind, as NotificationHandler, so both lookups
     * return one shared instance.
     */
    single(definition = DesktopNotificationHandlerFactory).bind<NotificationHandler>()
    single<PlatformInfo> { DesktopPlatformProcessBuilder(get()) }
    single<AutostartService> { AutostartInstaller() }
    /**
     * InstantSyncService lookups return the same instance as the primary type from
     * InstantSyncManagerFactory.
     */
    single(definition = InstantSyncManagerFactory).bind<InstantSyncService>()
    /**
     * Three positional get() calls, resolved by AnalyticsTracker's parameter types.
     */
    single<AnalyticsService> { AnalyticsTracker(get(), get(), get()) }
    single<ErrorReportingManager> {
        // The version literal passed here is the same string given to DesktopPreferenceManager, so
        // a release change has to update both.
        SentryErrorReportingManager(
            true,
            "https://PUBLIC_KEY@o0.ingest.sentry.io/0",
            "2.0.3",
            get(),
        )
    }
    single<NotificationManager> { FolderSyncNotificationManager() }

    single<FileUtilities> {
        // Uses the same dataPath/temp directory as FileProvider and DatabaseBackupService.
        DesktopFileUtilities(
            File(dataPath, "temp"),
        )
    }
    single<LicenseManager> {
        // Named arguments bind by name, so reordering LicenseKeyManager's parameters does not
        // break this call. VendorHolder.vendor is read at the first LicenseManager lookup, not
        // when the module is built.
        LicenseKeyManager(
            preferences = get(),
            licenseApi = get(),
            trialCipher = get(),
            vendor = VendorHolder.vendor,
        )
    }
    single<PlatformFeatures> { DesktopPlatformFeatures() }
    single<LicensedFeaturesService> { LicenseFeatures(get()) }
    single<FileProvider> {
        FileProviderImpl(
            File(dataPath, "temp"),
        )
    }
    single<ScheduledJobsManager> { QuartzJobScheduler(get()) }
    /**
     * createdAtStart makes Koin build this singleton when the application starts rather than on
     * first lookup, so its get() dependency is created at start as well.
     */
    single<LoggingManager>(createdAtStart = true) { DesktopLoggingManager(dataPath, get(), false) }
    /**
     * AppContextProvider and EncryptionService read their settings from this instance. It receives
     * nodePath, the shared version literal and dataPath.
     */
    single<PreferenceManager> { DesktopPreferenceManager(nodePath, "2.0.3", dataPath, get()) }
    single<ApiKeysManager> { DesktopApiKeysManager() }
    single<CloudClientFactory> { DesktopCloudClientFactory(get(), get(), get(), get(), get()) }
    single<StorageLocationsService> { DesktopStorageLocationsService(get()) }
    single { DesktopComponent() }
    single { DesktopPreferences(nodePath) }

    // Services that AppState, the jobs and the screens look up
    singleOf(::AutomationService)
    /**
     * singleOf takes a constructor reference and resolves every parameter with get(). New
     * constructor parameters need no edit here, but their types must be registered.
     */
    singleOf(::DeviceInfoService)
    singleOf(::SettingsService)
    singleOf(::FolderPairService)
    singleOf(::ImportService)
    /**
     * Written with explicit get() calls, unlike its singleOf neighbours, so the number of
     * arguments must follow AccountService's constructor.
     */
    single { AccountService(get(), get(), get(), get(), get()) }
    singleOf(::AccountAccessService)
    singleOf(::FileService)
    singleOf(::FileSystemService)
    singleOf(::FileOperationsService)
    singleOf(::PermissionService)

    single<DatabaseHelper> {
        // The folder name and file name given here are repeated by hand for the backup service's
        // currentDbFile.
        DatabaseHelperImpl(
            resourcesPath = dataPath,
            assetFolder = "database",
            databaseName = "foldersync.db",
        )
    }
    single<DaoService> {
        // Taking the DAO service from the helper means the first DaoService lookup also creates
        // the DatabaseHelper. Every repository that asks for a DaoService gets this one instance.
        val databaseHelper = get<DatabaseHelper>()
        databaseHelper.getDaoService()
    }
    single<DatabaseBackupService> {
        // currentDbFile rebuilds dataPath/database/foldersync.db from the same strings given to
        // DatabaseHelperImpl. If either string changes, change both, or the backup will target a
        // different file.
        DatabaseBackupServiceImpl(
            fileProvider = get(),
            databaseHelper = get(),
            fileEncryptionHelper = get(),
            currentDbFile = File(File(dataPath, "database"), "foldersync.db"),
            tempFolder = File(dataPath, "temp")
        )
    }

    // Repositories
    single<SettingRepository> { OrmLiteSettingsRepo(get()) }
    /**
     * Three resolved dependencies plus a fixed string literal passed as the fourth argument.
     */
    single<AccountRepository> { OrmLiteAccountsRepo(get(), get(), get(), "Local filesystem") }
    single<FavoritesRepo> { OrmLiteFavoritesRepo(get()) }
    single<SyncedFilesRepo> { OrmLiteSyncedFilesRepo(get()) }
    /**
     * resetFailedSyncLogs runs inside the definition, so it happens once, at the first
     * SyncLogsRepo lookup and before any caller receives the instance. It does not run at app
     * start unless something resolves the repository then.
     */
    single<SyncLogsRepo> { OrmLiteSyncLogsRepo(get()).apply { resetFailedSyncLogs() } }
    single<SyncRuleRepository> { OrmLiteSyncRulesRepo(get()) }
    single<FolderPairRepository> { OrmLiteFolderPairsRepo(get(), get(), get(), get()) }
    single<WebhooksRepo> { OrmLiteWebhooksRepo(get()) }

    // v2
    single<dk.ixmerex.foldersync.database.repo.v2.SyncStateRepo> { OrmLiteSyncedFilesRepoV2(get()) }
    /**
     * The type is fully qualified because the imported simple names SyncLogsRepo,
     * FolderPairRepository and WebhooksRepo are the v1 interfaces. Koin keys entries by type, so
     * the v1 and v2 bindings coexist as separate singletons.
     */
    single<dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo> {
        OrmLiteSyncLogsRepoV2(get()).apply {
            // This is the same once-per-singleton reset as in v1, done separately for the v2
            // instance.
            resetFailedSyncLogs()
        }
    }
    single<dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository> { OrmLiteFolderPairsRepoV2(get()) }
    single<dk.ixmerex.foldersync.database.repo.v2.WebhooksRepo> { OrmLiteWebhooksRepoV2(get()) }

    /**
     * The automation repositories each take one resolved argument and are independent singletons.
     */
    single<AutomationEventsRepo> { OrmLiteAutomationEventsRepo(get()) }
    single<AutomationConditionsRepo> { OrmLiteAutomationConditionsRepo(get()) }
    single<AutomationActionsRepo> { OrmLiteAutomationActionsRepo(get()) }
    single<AutomationLogRepository> {
        // Passed by name, so the argument stays correct if the constructor's parameter order
        // changes.
        OrmLiteAutomationEventLogsRepo(
            daoService = get(),
        )
    }

    // Mappers
    single(definition = AccountMapperFactory())
    /**
     * Here the factory classes are instantiated and the resulting object itself serves as the
     * definition.
     */
    single(definition = FolderPairMapperFactory())

    // UseCases
    factory(definition = FolderPairV2UseCaseFactory()).apply {
        // Because this is a factory, each lookup of either its primary type or FolderPairV2State
        // builds a new object. Two consumers that resolve them separately do not share state.
        bind<FolderPairV2State>()
    }

    /**
     * This is a single, so every lookup returns the same MainViewModel for the life of the Koin
     * container, unlike the screen view models below.
     */
    single(definition = MainViewModelFactory())

    /**
     * Every entry from here on is a factory, so each lookup builds a new view model whose state
     * lasts only as long as its holder keeps it.
     */
    factory(definition = DashboardViewModelFactory())
    factory(definition = FolderPairListViewModelDefinition())
    factory(definition = FolderPairCreateViewModelFactory())
    factory(definition = FolderPairDetailsFactory())
    factory(definition = FolderPairV2DetailsFactory())
    factory(definition = AccountListFactory())
    /**
     * Some definitions are passed as plain values and others as newly constructed instances. Both
     * satisfy Koin's definition function type.
     */
    factory(definition = AccountDetailsFactory)
    factory(definition = FileManagerFactory)
    factory(definition = AboutFactory)
    factory(definition = SyncLogListViewModelFactory())
    factory(definition = SyncLogDetailsViewModelFactory())
    factory(definition = SyncStatusViewModelDefinition())
    factory(definition = SyncQueueViewModelDefinition())
    factory(definition = SyncUpcomingViewModelDefinition())
    factory(definition = SettingsViewModelDefinition())
    factory(definition = PermissionsViewModelDefinition())
    factory(definition = ChangelogViewModelDefinition())
    factory(definition = PrivacyPolicyViewModelDefinition())
    factory(definition = FileSelectorViewModelDefinition())
    factory(definition = ImportConfigViewModelFactory())
    factory(definition = TaskViewModelFactory())
    factory(definition = LicensingViewModelFactory())
    factory(definition = WelcomeViewModelFactory())
    factory(definition = LoginViewModelFactory())
    factory(definition = AutomationViewModelFactory())
    factory(definition = AutomationLogListViewModelFactory())
    /**
     * This is the last definition, so a new screen view model is registered by adding a factory
     * line in this block.
     */
    factory(definition = DebugViewModelFactory())
}
