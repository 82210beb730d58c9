package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.foldersync.database.repo.AutomationRepository
import dk.ixmerex.foldersync.database.repo.v2.SyncPairRepo
import dk.ixmerex.foldersync.eventbus.EventBus
import dk.ixmerex.foldersync.webhooks.WebhookManager
import dk.ixmerex.foldersync.webhooks.WebhookService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * AutomationRepository is passed as callbackRepository. AutomationManagerFactory injects the same
 * type, so changing that binding affects both.
 */
val WebhookManagerFactory = { scope: Scope, arg: ParametersHolder ->
    WebhookManager(
        webhookService = scope.get<WebhookService>(),
        callbackRepository = scope.get<AutomationRepository>(),
        syncPairRepository = scope.get<SyncPairRepo>(),
        eventBus = scope.get<EventBus>(),
    )
}
