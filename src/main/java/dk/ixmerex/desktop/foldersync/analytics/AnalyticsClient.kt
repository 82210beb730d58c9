package dk.ixmerex.desktop.foldersync.analytics

import dk.ixmerex.foldersync.analytics.EnvironmentInfo
import dk.ixmerex.kotlin.util.logging.AppLogger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.time.Instant
import kotlin.random.Random

/**
 * An Aptabase-style analytics client: each event goes as JSON (name, time, session, the
 * [EnvironmentInfo] as system properties, string properties) to `<host>/api/v0/events` with the
 * app key. The host is the [InitOptions] host, taken from the `foldersync.analytics.url` system
 * property (e.g. a local receiver), else the region the app key names (EU/US). Without a host,
 * or before [initialize], events are dropped.
 */
class AnalyticsClient private constructor() {
    private val http = OkHttpClient()

    @Volatile
    private var target: Target? = null

    private class Target(val appKey: String, val host: String, val env: EnvironmentInfo, val sessionId: String)

    /** [context] is the platform context Aptabase clients take; the desktop client needs nothing from it. */
    fun initialize(appKey: String, env: EnvironmentInfo, context: Any?) {
        val options = InitOptions(host = System.getProperty("foldersync.analytics.url")?.takeIf { it.isNotBlank() })
        val host = options.host ?: when (appKey.split("-").getOrNull(1)) {
            "EU" -> "https://eu.aptabase.com"
            "US" -> "https://us.aptabase.com"
            else -> null
        }
        if (host == null) {
            AppLogger.w(TAG, null, "No analytics host for this app key; events are not sent")
            return
        }
        val sessionId = "${Instant.now().epochSecond}${Random.nextLong(10_000_000L, 99_999_999L)}"
        target = Target(appKey, host.trimEnd('/'), env, sessionId)
    }

    fun trackEvent(eventName: String, props: Map<String, String> = emptyMap()) {
        val target = target ?: return
        val events = buildJsonArray {
            add(
                buildJsonObject {
                    put("timestamp", Instant.now().toString())
                    put("sessionId", target.sessionId)
                    put("eventName", eventName)
                    put("systemProps", Json.encodeToJsonElement(EnvironmentInfo.serializer(), target.env))
                    putJsonObject("props") { props.forEach { (key, value) -> put(key, value) } }
                },
            )
        }
        val request = Request.Builder()
            .url("${target.host}/api/v0/events")
            .header("App-Key", target.appKey)
            .post(events.toString().toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) = AppLogger.w(TAG, e, "Event $eventName not sent")

                override fun onResponse(call: Call, response: okhttp3.Response) = response.use {
                    if (!it.isSuccessful) AppLogger.w(TAG, null, "Event $eventName refused: HTTP ${it.code}")
                }
            },
        )
    }

    companion object {
        private const val TAG = "AnalyticsClient"

        val instance: AnalyticsClient by lazy { AnalyticsClient() }
    }
}
