// STAND-IN: not the real cloud service. A small local server in place of the Dropbox-type cloud service and its
// sign-in, which can't be reached here: the endpoints the program's cloud client calls, on 127.0.0.1, keeping the
// files in a folder it is given. Point the program at it with -Dfoldersync.dropbox.apiUrl, .contentUrl and
// .authUrl = http://127.0.0.1:<port>.
package stubs.servers

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.eclipse.jetty.server.ServerConnector
import org.http4k.core.Method.GET
import org.http4k.core.Method.POST
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.core.Uri
import org.http4k.core.body.form
import org.http4k.core.query
import org.http4k.routing.bind
import org.http4k.routing.routes
import org.http4k.server.Http4kServer
import org.http4k.server.Jetty
import org.http4k.server.asServer

/** Starts the cloud stand-in on 127.0.0.1:[port] (0 = any free port; see `port()`), keeping files under [storage]. */
fun startCloudStandIn(port: Int, storage: File): Http4kServer {
    storage.mkdirs()
    val codes = ConcurrentHashMap<String, Pair<String, String?>>() // code -> redirect_uri, PKCE challenge
    val tokens = ConcurrentHashMap.newKeySet<String>()

    fun json(status: Status, body: JsonObject) =
        Response(status).header("Content-Type", "application/json").body(body.toString())

    fun failure(summary: String) = json(Status.CONFLICT, buildJsonObject { put("error_summary", summary) })

    /** The file under [storage] for a service path ("" or "/a/b"); null when it leaves the folder. */
    fun resolve(path: String): File? {
        val file = File(storage, path.trimStart('/')).canonicalFile
        return file.takeIf { it.path.startsWith(storage.canonicalPath) }
    }

    fun metadata(file: File) = buildJsonObject {
        val rel = "/" + file.relativeTo(storage.canonicalFile).invariantSeparatorsPath
        put(".tag", if (file.isDirectory) "folder" else "file")
        put("name", file.name)
        put("path_display", rel)
        put("path_lower", rel.lowercase())
        if (file.isFile) {
            put("size", file.length())
            val time = Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString()
            put("server_modified", time)
            put("client_modified", time)
        }
    }

    /** Runs [action] on the JSON argument (body or Dropbox-API-Arg header) when the bearer token was issued here. */
    fun authorized(request: Request, arg: String?, action: (JsonObject) -> Response): Response {
        val token = request.header("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens) {
            return json(Status.UNAUTHORIZED, buildJsonObject { put("error_summary", "invalid_access_token/") })
        }
        return action(Json.parseToJsonElement(arg?.takeIf { it.isNotBlank() } ?: "{}").jsonObject)
    }

    fun JsonObject.path(key: String = "path") = this[key]?.jsonPrimitive?.content.orEmpty()

    val app = routes(
        "/oauth2/authorize" bind GET to { request ->
            val redirect = request.query("redirect_uri")
            if (redirect == null || request.query("response_type") != "code") {
                Response(Status.BAD_REQUEST).body("redirect_uri and response_type=code are required")
            } else {
                val code = UUID.randomUUID().toString()
                codes[code] = redirect to request.query("code_challenge")
                val target = Uri.of(redirect).query("code", code)
                    .let { uri -> request.query("state")?.let { uri.query("state", it) } ?: uri }
                Response(Status.FOUND).header("Location", target.toString())
            }
        },
        "/oauth2/token" bind POST to { request ->
            val grant = request.form("code")?.let { codes.remove(it) }
            val verifier = request.form("code_verifier")
            val challenge = verifier?.let {
                Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
            }
            if (grant == null || grant.first != request.form("redirect_uri") || grant.second != challenge) {
                json(Status.BAD_REQUEST, buildJsonObject { put("error", "invalid_grant") })
            } else {
                val token = UUID.randomUUID().toString()
                tokens += token
                json(Status.OK, buildJsonObject { put("access_token", token); put("token_type", "bearer") })
            }
        },
        "/2/files/list_folder" bind POST to { request ->
            authorized(request, request.bodyString()) { arg ->
                val dir = resolve(arg.path())
                if (dir == null || !dir.isDirectory) failure("path/not_found/") else json(
                    Status.OK,
                    buildJsonObject {
                        put("entries", buildJsonArray { dir.listFiles().orEmpty().forEach { add(metadata(it)) } })
                        put("cursor", "")
                        put("has_more", false)
                    },
                )
            }
        },
        "/2/files/get_metadata" bind POST to { request ->
            authorized(request, request.bodyString()) { arg ->
                val file = resolve(arg.path())?.takeIf { it.exists() }
                if (file == null) failure("path/not_found/") else json(Status.OK, metadata(file))
            }
        },
        "/2/files/create_folder_v2" bind POST to { request ->
            authorized(request, request.bodyString()) { arg ->
                val dir = resolve(arg.path())
                when {
                    dir == null -> failure("path/malformed_path/")
                    dir.exists() -> failure("path/conflict/folder/")
                    !dir.mkdirs() -> failure("path/insufficient_space/")
                    else -> json(Status.OK, buildJsonObject { put("metadata", metadata(dir)) })
                }
            }
        },
        "/2/files/delete_v2" bind POST to { request ->
            authorized(request, request.bodyString()) { arg ->
                val file = resolve(arg.path())?.takeIf { it.exists() && it != storage.canonicalFile }
                if (file == null) failure("path_lookup/not_found/") else {
                    val meta = metadata(file)
                    file.deleteRecursively()
                    json(Status.OK, buildJsonObject { put("metadata", meta) })
                }
            }
        },
        "/2/files/download" bind POST to { request ->
            authorized(request, request.header("Dropbox-API-Arg")) { arg ->
                val file = resolve(arg.path())?.takeIf { it.isFile }
                if (file == null) failure("path/not_found/") else Response(Status.OK)
                    .header("Content-Type", "application/octet-stream")
                    .header("Dropbox-API-Result", metadata(file).toString())
                    .body(file.inputStream(), file.length())
            }
        },
        "/2/files/upload" bind POST to { request ->
            authorized(request, request.header("Dropbox-API-Arg")) { arg ->
                val file = resolve(arg.path())
                if (file == null || file.isDirectory) failure("path/conflict/folder/") else {
                    file.parentFile.mkdirs()
                    file.outputStream().use { request.body.stream.copyTo(it) }
                    arg["client_modified"]?.jsonPrimitive?.content
                        ?.let { file.setLastModified(Instant.parse(it).toEpochMilli()) }
                    json(Status.OK, metadata(file))
                }
            }
        },
    )
    return app.asServer(Jetty(port, { server: org.eclipse.jetty.server.Server ->
        ServerConnector(server).apply { host = "127.0.0.1"; this.port = port }
    })).start()
}
