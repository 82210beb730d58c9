// STAND-IN: not the real cloud service. A local server in place of the Dropbox-type cloud service and its sign-in:
// the endpoints the program's cloud client calls, keeping the files in a folder it is given.
package stubs.servers

import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.eclipse.jetty.server.ServerConnector
import org.http4k.core.HttpHandler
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

/** Starts the cloud stand-in on 127.0.0.1:[port] (0 = a free port, see `port()`), keeping files under [storage]. */
fun startCloudStandIn(port: Int, storage: File): Http4kServer {
    val root = storage.apply { mkdirs() }.canonicalFile
    val codes = ConcurrentHashMap.newKeySet<String>()
    val tokens = ConcurrentHashMap.newKeySet<String>()

    fun json(body: JsonObject, status: Status = Status.OK) =
        Response(status).header("Content-Type", "application/json").body(body.toString())

    fun fail(summary: String, status: Status = Status.CONFLICT) = json(buildJsonObject { put("error_summary", summary) }, status)

    // Metadata here has only the tag, name, path_display and, for files, size and client_modified,
    // whereas Dropbox also returns fields such as id, rev, server_modified and content_hash.
    fun meta(file: File) = buildJsonObject {
        put(".tag", if (file.isDirectory) "folder" else "file")
        put("name", file.name)
        put("path_display", "/" + file.relativeTo(root).invariantSeparatorsPath)
        if (file.isFile) {
            put("size", file.length())
            put("client_modified", Instant.ofEpochMilli(file.lastModified() / 1000 * 1000).toString())
        }
    }

    /** A file endpoint: needs a token issued here; [action] gets the file its JSON argument (body or header) names. */
    fun files(fromHeader: Boolean = false, action: (Request, File, JsonObject) -> Response): HttpHandler = { request ->
        // Jetty splits a header at its commas; join the parts again.
        val arg = (if (fromHeader) request.headerValues("Dropbox-API-Arg").joinToString(",") else request.bodyString())
            .ifBlank { "{}" }
            .let { Json.parseToJsonElement(it).jsonObject }
        val file = File(root, arg["path"]?.jsonPrimitive?.content.orEmpty()).canonicalFile
        when {
            request.header("Authorization")?.removePrefix("Bearer ") !in tokens -> fail("invalid_access_token/", Status.UNAUTHORIZED)
            !file.path.startsWith(root.path) -> fail("path/malformed_path/")
            else -> action(request, file, arg)
        }
    }

    val app = routes(
        "/oauth2/authorize" bind GET to { request ->
            val redirect = request.query("redirect_uri")
            if (redirect == null) {
                Response(Status.BAD_REQUEST)
            } else {
                val code = UUID.randomUUID().toString().also { codes += it }
                val back = Uri.of(redirect).query("code", code).query("state", request.query("state").orEmpty())
                Response(Status.FOUND).header("Location", back.toString())
            }
        },
        "/oauth2/token" bind POST to { request ->
            if (request.form("code")?.let(codes::remove) != true) {
                json(buildJsonObject { put("error", "invalid_grant") }, Status.BAD_REQUEST)
            } else {
                // Tokens issued here never expire and the request's client credentials are not
                // checked, unlike Dropbox.
                val token = UUID.randomUUID().toString().also { tokens += it }
                json(buildJsonObject { put("access_token", token); put("token_type", "bearer") })
            }
        },
        "/2/files/list_folder" bind POST to files { _, dir, _ ->
            if (!dir.isDirectory) fail("path/not_found/") else json(buildJsonObject {
                put("entries", JsonArray(dir.listFiles().orEmpty().map(::meta)))
                // has_more is always false and no cursor is sent, so a whole folder comes in one
                // reply, whereas Dropbox may split a listing across continue calls.
                put("has_more", false)
            })
        },
        "/2/files/get_metadata" bind POST to files { _, file, _ ->
            if (file.exists()) json(meta(file)) else fail("path/not_found/")
        },
        "/2/files/create_folder_v2" bind POST to files { _, dir, _ ->
            if (dir.exists() || !dir.mkdirs()) fail("path/conflict/folder/")
            else json(buildJsonObject { put("metadata", meta(dir)) })
        },
        "/2/files/delete_v2" bind POST to files { _, file, _ ->
            if (!file.exists() || file == root) fail("path_lookup/not_found/")
            else json(buildJsonObject { put("metadata", meta(file)) }).also { file.deleteRecursively() }
        },
        "/2/files/download" bind POST to files(fromHeader = true) { _, file, _ ->
            if (!file.isFile) fail("path/not_found/") else Response(Status.OK)
                .header("Dropbox-API-Result", meta(file).toString())
                .body(file.inputStream(), file.length())
        },
        "/2/files/upload" bind POST to files(fromHeader = true) { request, file, arg ->
            if (file.isDirectory) fail("path/conflict/folder/") else {
                file.parentFile.mkdirs()
                // The upload overwrites an existing file whatever mode the argument asks for,
                // whereas Dropbox's default add mode does not overwrite.
                file.outputStream().use { request.body.stream.copyTo(it) }
                arg["client_modified"]?.let { file.setLastModified(Instant.parse(it.jsonPrimitive.content).toEpochMilli()) }
                json(meta(file))
            }
        },
    )
    return app.asServer(Jetty(port, { server -> ServerConnector(server).apply { host = "127.0.0.1"; this.port = port } })).start()
}
