/*
 * Describes the Dropbox-type service's HTTP surface for Retrofit. DropboxConfig takes base URLs
 * and the app key from system properties. It builds clients through an AppContextProvider with a
 * fixed user agent, date format and 60 s timeouts, plus an optional bearer token. DropboxApi holds
 * the JSON-body and token calls against the API host, and DropboxContentApi holds download and
 * upload against the content host. The data classes are the arguments Gson writes and the answers
 * it reads back.
 */
package dk.ixmerex.android.providers.dropbox

import com.google.gson.annotations.SerializedName
import dk.ixmerex.android.providers.auth.AuthHeaderConfig
import dk.ixmerex.android.providers.client.AppContextProvider
import dk.ixmerex.android.providers.client.config.HttpLogLevel
import java.util.Date
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Streaming

/**
 * Where the Dropbox-type service lives: Java system properties, so runs and tests can point the program at the
 * stand-in on this machine; the defaults are the real service's addresses.
 */
object DropboxConfig {
    /**
     * Each getter reads the property afresh, so a value set after start-up still applies to
     * clients built later.
     */
    val apiUrl: String get() = System.getProperty("foldersync.dropbox.apiUrl", "https://api.dropboxapi.com")
    val contentUrl: String get() = System.getProperty("foldersync.dropbox.contentUrl", "https://content.dropboxapi.com")
    val authUrl: String get() = System.getProperty("foldersync.dropbox.authUrl", "https://www.dropbox.com")
    val appKey: String get() = System.getProperty("foldersync.dropbox.appKey", "YOUR_APP_KEY")

    /** A Retrofit client of [service] at [baseUrl], sending [token] as its bearer token when given. */
    fun <T> client(provider: AppContextProvider, service: Class<T>, baseUrl: String, token: (() -> String?)?): T =
        provider.createClient(
            service,
            baseUrl = baseUrl,
            userAgent = "FolderSync Desktop",
            logLevel = HttpLogLevel.Default,
            dateFormat = "yyyy-MM-dd'T'HH:mm:ssX",
            timeoutSeconds = 60,
            loggingEnabled = true,
            sendAuthHeader = token != null,
            authHeaderProvider = token?.let {
                // The token lambda runs each time the header is read, which is on every request. A
                // null token yields "Bearer " with nothing after it.
                object : AuthHeaderConfig {
                    override val authHeader: String get() = "Bearer ${it().orEmpty()}"
                    override val authHeaderName: String = "Authorization"
                }
            },
        )
}

/** The service's JSON endpoints and its token endpoint. */
interface DropboxApi {
    @POST("2/files/list_folder")
    fun listFolder(@Body arg: PathArg): Call<ListFolderResult>

    /**
     * Takes the cursor of the previous page; callers repeat this call while has_more is true.
     */
    @POST("2/files/list_folder/continue")
    fun listFolderContinue(@Body arg: CursorArg): Call<ListFolderResult>

    @POST("2/files/get_metadata")
    fun getMetadata(@Body arg: PathArg): Call<DropboxEntry>

    @POST("2/files/create_folder_v2")
    fun createFolder(@Body arg: PathArg): Call<MetadataResult>

    @POST("2/files/delete_v2")
    fun delete(@Body arg: PathArg): Call<MetadataResult>

    /**
     * Sent form-encoded, with the client id and the PKCE verifier in place of a client secret.
     */
    @FormUrlEncoded
    @POST("oauth2/token")
    fun token(
        @Field("code") code: String,
        @Field("redirect_uri") redirectUri: String,
        @Field("code_verifier") codeVerifier: String,
        @Field("client_id") clientId: String,
        @Field("grant_type") grantType: String = "authorization_code",
    ): Call<TokenResult>
}

/** The service's content endpoints; their argument travels as JSON in the Dropbox-API-Arg header. */
interface DropboxContentApi {
    @Streaming
    @POST("2/files/download")
    fun download(@Header("Dropbox-API-Arg") arg: String): Call<ResponseBody>

    @POST("2/files/upload")
    fun upload(@Header("Dropbox-API-Arg") arg: String, @Body content: RequestBody): Call<DropboxEntry>
}

data class PathArg(val path: String)

data class CursorArg(val cursor: String)

/**
 * mode defaults to overwrite, so an upload replaces any file already at path.
 */
data class UploadArg(
    val path: String,
    @SerializedName("client_modified") val clientModified: String,
    val mode: String = "overwrite",
)

/**
 * Every field is nullable because Gson leaves absent keys null; .tag tells files from folders.
 */
data class DropboxEntry(
    @SerializedName(".tag") val tag: String?,
    val name: String?,
    @SerializedName("path_display") val pathDisplay: String?,
    val size: Long?,
    @SerializedName("client_modified") val clientModified: Date?,
)

/**
 * hasMore is a plain Boolean, so an answer without has_more reads as false and ends paging.
 */
data class ListFolderResult(
    val entries: List<DropboxEntry>?,
    val cursor: String?,
    @SerializedName("has_more") val hasMore: Boolean,
)

data class MetadataResult(val metadata: DropboxEntry?)

data class TokenResult(@SerializedName("access_token") val accessToken: String?)
