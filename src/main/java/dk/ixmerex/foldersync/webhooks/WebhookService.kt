/*
 * Declares the Retrofit calls that send a webhook's request. Each call takes an absolute address
 * through @Url, so no base URL is joined to it. Each returns the raw Response, so callers read the
 * status code and body themselves.
 */
package dk.ixmerex.foldersync.webhooks

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

/** Sends a webhook's request to the full [Url] it names, one function per HTTP method (Retrofit). */
interface WebhookService {
    @GET
    suspend fun get(@Url url: String): Response<ResponseBody>

    @POST
    suspend fun post(@Url url: String, @Body body: RequestBody): Response<ResponseBody>

    @PUT
    suspend fun put(@Url url: String, @Body body: RequestBody): Response<ResponseBody>

    @PATCH
    suspend fun patch(@Url url: String, @Body body: RequestBody): Response<ResponseBody>

    @HTTP(method = "DELETE", hasBody = true)
    suspend fun delete(@Url url: String, @Body body: RequestBody): Response<ResponseBody>
}
