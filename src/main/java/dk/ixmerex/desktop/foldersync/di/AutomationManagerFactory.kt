package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.foldersync.automation.AutomationManagerImpl
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.automation.AutomationLogRepository
import dk.ixmerex.foldersync.database.repo.automation.AutomationLogStore
import dk.ixmerex.foldersync.database.repo.AutomationRepository
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo
import dk.ixmerex.foldersync.services.ScheduledJobsManager
import dk.ixmerex.foldersync.services.AutomationService
import dk.ixmerex.foldersync.database.repo.automation.TaskLogRepository
import dk.ixmerex.foldersync.database.repo.automation.TaskSettingsRepository
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository
import dk.ixmerex.foldersync.eventbus.EventBus
import dk.ixmerex.foldersync.database.DatabaseBackupService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The two automation log types and the task settings and task log repositories are each resolved
 * separately. Each type needs its own registration in the scope, even if one implementation backs
 * several. Any missing one throws before construction.
 */
val AutomationManagerFactory = { scope: Scope, arg: ParametersHolder ->
    AutomationManagerImpl(
        automationService = scope.get<AutomationService>(),
        logStore = scope.get<AutomationLogStore>(),
        automationLogRepo = scope.get<AutomationLogRepository>(),
        taskSettingsRepo = scope.get<TaskSettingsRepository>(),
        taskLogRepo = scope.get<TaskLogRepository>(),
        automationRepo = scope.get<AutomationRepository>(),
        scheduledJobsManager = scope.get<ScheduledJobsManager>(),
        folderPairRepo = scope.get<FolderPairRepository>(),
        syncLogsRepo = scope.get<SyncLogsRepo>(),
        eventBus = scope.get<EventBus>(),
        databaseBackupService = scope.get<DatabaseBackupService>(),
        preferenceManager = scope.get<PreferenceManager>(),
    )
}
