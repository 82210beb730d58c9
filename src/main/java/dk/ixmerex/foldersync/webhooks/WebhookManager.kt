/*
 * Sends a folder pair's webhooks after its sync finishes. `init` subscribes to `SyncFinished`
 * events on the event bus, and each event launches its own coroutine. That coroutine loads the
 * pair's webhooks from the repository of its generation and sends them one after another. A
 * failing webhook is logged and does not stop the rest.
 */
package dk.ixmerex.foldersync.webhooks

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dk.ixmerex.foldersync.database.repo.WebhooksRepo
import dk.ixmerex.foldersync.database.repo.v2.WebhooksRepo as WebhooksRepoV2
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.SyncLogInfo
import dk.ixmerex.foldersync.eventbus.AppEvent
import dk.ixmerex.foldersync.eventbus.EventBus
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the webhooks of a folder pair when its sync finishes: each of the pair's webhooks gets its method and
 * URL, with its own body or else the sync result as JSON.
 */
class WebhookManager(
    private val webhookService: WebhookService,
    private val webhooksRepo: WebhooksRepo,
    private val webhooksRepoV2: WebhooksRepoV2,
    private val eventBus: EventBus,
) {
    /**
     * SupervisorJob keeps a failed send from cancelling the event collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Starts listening; the subscription is in place when this returns, so no later sync is missed. */
    fun init() {
        // Runs on the caller's thread until `collect` first suspends.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Each event is sent in its own coroutine, so slow endpoints do not hold up
            // collecting.
            eventBus.events.filterIsInstance<AppEvent.SyncFinished>().collect { event ->
                scope.launch { sendWebhooks(event.folderPair, event.syncLog) }
            }
        }
    }

    private suspend fun sendWebhooks(folderPair: FolderPairInfo, syncLog: SyncLogInfo) {
        // Both generations are reduced to (method, URL, body).
        val hooks = when (folderPair) {
            is FolderPairInfo.V1 -> webhooksRepo.getWebhooks(folderPair.id).map { Triple(it.method, it.url, it.body) }
            is FolderPairInfo.V2 -> webhooksRepoV2.getWebhooks(folderPair.id).map { Triple(it.method, it.url, it.body) }
        }
        for ((method, url, body) in hooks) {
            try {
                // A null body falls back to the sync log as JSON. The payload is built for every
                // method, GET included.
                val payload = (body ?: gson.toJson(syncLog)).toRequestBody(JSON)
                // The method is matched case-insensitively, and any other value is sent as POST.
                val response = when (method.uppercase()) {
                    "GET" -> webhookService.get(url)
                    "PUT" -> webhookService.put(url, payload)
                    "PATCH" -> webhookService.patch(url, payload)
                    "DELETE" -> webhookService.delete(url, payload)
                    else -> webhookService.post(url, payload)
                }
                // Only the status code is used, and the body is closed to release the connection.
                response.body()?.close()
                AppLogger.i(logTag(this), "Webhook $method for ${folderPair.name}: HTTP ${response.code()}")
            } catch (e: Exception) {
                // Failures are caught per webhook, so later webhooks are still sent.
                AppLogger.w(logTag(this), e, "Webhook $method for ${folderPair.name} failed")
            }
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * Dates in the sync log serialize with second precision and a zone offset.
         */
        val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create()
    }
}
