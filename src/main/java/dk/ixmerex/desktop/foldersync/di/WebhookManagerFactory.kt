package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.foldersync.database.repo.WebhooksRepo
import dk.ixmerex.foldersync.database.repo.v2.WebhooksRepo as WebhooksRepoV2
import dk.ixmerex.foldersync.eventbus.EventBus
import dk.ixmerex.foldersync.webhooks.WebhookManager
import dk.ixmerex.foldersync.webhooks.WebhookService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * AutomationManagerFactory injects the same WebhooksRepo
 * type, so changing that binding affects both.
 */
val WebhookManagerFactory = { scope: Scope, arg: ParametersHolder ->
    WebhookManager(
        webhookService = scope.get<WebhookService>(),
        webhooksRepo = scope.get<WebhooksRepo>(),
        webhooksRepoV2 = scope.get<WebhooksRepoV2>(),
        eventBus = scope.get<EventBus>(),
    )
}
