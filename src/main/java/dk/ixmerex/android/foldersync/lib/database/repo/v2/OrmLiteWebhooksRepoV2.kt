package dk.ixmerex.android.foldersync.lib.database.repo.v2

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteWebhooksBase
import dk.ixmerex.foldersync.database.model.v2.WebhookV2
import dk.ixmerex.foldersync.database.repo.v2.WebhooksRepo

/** The v2 pairs' webhooks in SQLite. */
class OrmLiteWebhooksRepoV2(daoService: DaoService) :
    OrmLiteWebhooksBase<WebhookV2>(daoService, WebhookV2::class.java),
    WebhooksRepo
