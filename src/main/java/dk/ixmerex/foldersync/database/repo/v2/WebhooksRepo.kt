package dk.ixmerex.foldersync.database.repo.v2

import dk.ixmerex.foldersync.database.model.v2.WebhookV2

/** The v2 folder pairs' webhooks (`OrmLiteWebhooksRepoV2` implements it). */
interface WebhooksRepo {
    fun getWebhooks(folderPairId: Int): List<WebhookV2>

    fun getWebhook(id: Int): WebhookV2?

    /** Inserts (id 0) or updates [webhook]; returns it with its id set. */
    fun upsertWebhook(webhook: WebhookV2): WebhookV2

    fun deleteWebhook(webhook: WebhookV2)

    fun deleteWebhooks(folderPairId: Int)
}
