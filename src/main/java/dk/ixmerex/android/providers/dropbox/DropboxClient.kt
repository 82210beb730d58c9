/*
 * Carries out file operations against the Dropbox-type service for one account. The result
 * extension turns each Retrofit call into its body or into a DropboxException with the status and
 * error summary. The client methods inspect that exception to treat not-found and conflict answers
 * as normal outcomes. DropboxClient keeps one client per host, both reading the account's token
 * per request. It maps every path through servicePath and every answer through toCloudFile.
 */
package dk.ixmerex.android.providers.dropbox

import com.google.gson.Gson
import com.google.gson.JsonParser
import dk.ixmerex.android.providers.client.AppContextProvider
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.services.CloudClient
import dk.ixmerex.foldersync.services.CloudFile
import java.io.IOException
import java.io.InputStream
import java.time.Instant
import java.time.temporal.ChronoUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import retrofit2.Call

/** An error answer of the Dropbox-type service; [summary] is its error_summary, e.g. "path/not_found/". */
class DropboxException(val code: Int, val summary: String) : IOException("Cloud service: HTTP $code $summary") {
    /**
     * A missing path comes back as HTTP 409 with a summary such as "path/not_found/", so both must
     * match.
     */
    val isNotFound: Boolean get() = code == 409 && "not_found" in summary
}

/** Runs the call and gives its body, or throws [DropboxException] with the service's error summary. */
internal fun <T> Call<T>.result(): T {
    val response = execute()
    if (!response.isSuccessful) {
        val text = response.errorBody()?.string().orEmpty()
        // Prefers error_summary, then error. If the body isn't JSON, lacks both keys, or error
        // isn't a string, the raw text becomes the summary.
        val summary = runCatching {
            JsonParser.parseString(text).asJsonObject.let { (it["error_summary"] ?: it["error"]).asString }
        }.getOrDefault(text)
        throw DropboxException(response.code(), summary)
    }
    return response.body() ?: throw DropboxException(response.code(), "empty answer")
}

/**
 * [CloudClient] of a Dropbox-type account over the service's HTTP API, signed in with the account's access token.
 * Paths are `/`-rooted; the service's root is "".
 */
class DropboxClient(private val account: Account, appContextProvider: AppContextProvider) : CloudClient {

    private val api = DropboxConfig.client(appContextProvider, DropboxApi::class.java, DropboxConfig.apiUrl) {
        account.accessToken
    }
    private val content =
        DropboxConfig.client(appContextProvider, DropboxContentApi::class.java, DropboxConfig.contentUrl) {
            account.accessToken
        }

    override fun list(folderPath: String): List<CloudFile> {
        // The first page comes from list_folder and later ones from list_folder/continue with the
        // last cursor, until has_more is false. All entries are gathered before mapping.
        var page = api.listFolder(PathArg(servicePath(folderPath))).result()
        val entries = page.entries.orEmpty().toMutableList()
        while (page.hasMore) {
            page = api.listFolderContinue(CursorArg(page.cursor.orEmpty())).result()
            entries += page.entries.orEmpty()
        }
        return entries.map { it.toCloudFile() }
    }

    override fun stat(path: String): CloudFile? {
        // Any path that maps to "" (e.g. "/" or " / ") gets a folder entry with zero size and
        // time, without a request.
        if (servicePath(path).isEmpty()) return CloudFile("", "/", true, 0, 0)
        return try {
            api.getMetadata(PathArg(servicePath(path))).result().toCloudFile()
        } catch (e: DropboxException) {
            if (e.isNotFound) null else throw e
        }
    }

    /**
     * The caller owns the stream and should close it to release the connection.
     */
    override fun openRead(path: String): InputStream =
        content.download(headerArg(PathArg(servicePath(path)))).result().byteStream()

    override fun write(path: String, input: InputStream, size: Long, modified: Long): CloudFile {
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength() = size
            // One-shot because the input stream can be read only once; size must match the bytes
            // it yields.
            override fun isOneShot() = true
            override fun writeTo(sink: BufferedSink) {
                sink.writeAll(input.source())
            }
        }
        // Milliseconds are dropped before the ISO-8601 UTC text is made, e.g. 1234 ms past the
        // epoch is sent as 1 s past it.
        val time = Instant.ofEpochMilli(modified).truncatedTo(ChronoUnit.SECONDS).toString()
        return content.upload(headerArg(UploadArg(servicePath(path), time)), body).result()
            .toCloudFile()
    }

    override fun delete(path: String) {
        try {
            api.delete(PathArg(servicePath(path))).result()
        } catch (e: DropboxException) {
            // Deleting a path that is already gone counts as done.
            if (!e.isNotFound) throw e
        }
    }

    override fun createFolder(path: String): CloudFile = try {
        api.createFolder(PathArg(servicePath(path))).result().metadata?.toCloudFile()
            ?: throw DropboxException(200, "no metadata")
    } catch (e: DropboxException) {
        // A conflict over an existing folder returns that folder, so the call can be repeated. Any
        // other failure, including a file at the path, rethrows.
        stat(path)?.takeIf { it.isFolder && "conflict" in e.summary } ?: throw e
    }

    /**
     * The root maps to "", so childPath("/", "a") is "/a", and childPath("x/", "a") is "/x/a".
     */
    override fun childPath(folderPath: String, name: String): String = "${servicePath(folderPath)}/$name"

    /** The service's spelling of a path: "" for the root, else `/a/b` without a trailing slash. */
    private fun servicePath(path: String): String = path.trim().trimEnd('/').let {
        // E.g. " a/b/ " becomes "/a/b" and "/" becomes "".
        if (it.isEmpty() || it.startsWith("/")) it else "/$it"
    }

    /** JSON for the Dropbox-API-Arg header, which must be ASCII: other characters are escaped. */
    private fun headerArg(arg: Any): String = buildString {
        Gson().toJson(arg).forEach { c -> if (c.code < 128) append(c) else append("\\u%04x".format(c.code)) }
    }

    /**
     * A missing tag, size or time gives a file entry with size 0 and time 0.
     */
    private fun DropboxEntry.toCloudFile() = CloudFile(
        name = name.orEmpty(),
        path = pathDisplay.orEmpty(),
        isFolder = tag == "folder",
        size = size ?: 0,
        modified = clientModified?.time ?: 0,
    )
}
