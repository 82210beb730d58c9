package dk.ixmerex.android.foldersync.lib.database.repo

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.foldersync.database.model.Webhook
import dk.ixmerex.foldersync.database.repo.WebhooksRepo

/** The v1 pairs' webhooks in SQLite. */
class OrmLiteWebhooksRepo(daoService: DaoService) :
    OrmLiteWebhooksBase<Webhook>(daoService, Webhook::class.java),
    WebhooksRepo
