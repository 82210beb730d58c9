package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.foldersync.automation.AutomationManagerImpl
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.automation.AutomationLogRepository
import dk.ixmerex.foldersync.database.repo.automation.AutomationEventsRepo
import dk.ixmerex.foldersync.database.repo.WebhooksRepo
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo
import dk.ixmerex.foldersync.services.ScheduledJobsManager
import dk.ixmerex.foldersync.services.AutomationService
import dk.ixmerex.foldersync.database.repo.automation.AutomationActionsRepo
import dk.ixmerex.foldersync.database.repo.automation.AutomationConditionsRepo
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository
import dk.ixmerex.foldersync.eventbus.EventBus
import dk.ixmerex.foldersync.database.DatabaseBackupService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The automation events, their logs, conditions and actions repositories are each resolved
 * separately. Each type needs its own registration in the scope, even if one implementation backs
 * several. Any missing one throws before construction.
 */
val AutomationManagerFactory = { scope: Scope, arg: ParametersHolder ->
    AutomationManagerImpl(
        automationService = scope.get<AutomationService>(),
        eventsRepo = scope.get<AutomationEventsRepo>(),
        automationLogRepo = scope.get<AutomationLogRepository>(),
        conditionsRepo = scope.get<AutomationConditionsRepo>(),
        actionsRepo = scope.get<AutomationActionsRepo>(),
        webhooksRepo = scope.get<WebhooksRepo>(),
        scheduledJobsManager = scope.get<ScheduledJobsManager>(),
        folderPairRepo = scope.get<FolderPairRepository>(),
        syncLogsRepo = scope.get<SyncLogsRepo>(),
        eventBus = scope.get<EventBus>(),
        databaseBackupService = scope.get<DatabaseBackupService>(),
        preferenceManager = scope.get<PreferenceManager>(),
    )
}
