package dk.ixmerex.foldersync.database.repo

import dk.ixmerex.foldersync.database.model.Webhook

/** The v1 folder pairs' webhooks (`OrmLiteWebhooksRepo` implements it). */
interface WebhooksRepo {
    fun getWebhooks(folderPairId: Int): List<Webhook>

    fun getWebhook(id: Int): Webhook?

    /** Inserts (id 0) or updates [webhook]; returns it with its id set. */
    fun upsertWebhook(webhook: Webhook): Webhook

    fun deleteWebhook(webhook: Webhook)

    fun deleteWebhooks(folderPairId: Int)
}
