/*
 * Turns a service interface and a few settings into a ready Retrofit client. createClient
 * assembles an OkHttp builder in steps: one timeout, a header interceptor, optional logging and
 * optional system-store TLS. Retrofit then wraps the built client with a Gson converter for the
 * given date format. The implementation's two constructor flags apply to every client it builds,
 * while the call arguments apply to one client.
 */
package dk.ixmerex.android.providers.client

import com.google.gson.GsonBuilder
import dk.ixmerex.android.providers.auth.AuthHeaderConfig
import dk.ixmerex.android.providers.client.config.HttpLogLevel
import dk.ixmerex.kotlin.util.logging.AppLogger
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the program's HTTP clients: a Retrofit service over OkHttp, with the program's timeouts, headers and logs. */
interface AppContextProvider {
    fun <T> createClient(
        service: Class<T>,
        baseUrl: String,
        userAgent: String,
        logLevel: HttpLogLevel,
        dateFormat: String,
        timeoutSeconds: Int,
        loggingEnabled: Boolean,
        sendAuthHeader: Boolean = false,
        authHeaderProvider: AuthHeaderConfig?,
    ): T
}

/**
 * [AppContextProvider] on Retrofit, OkHttp and Gson. [loggingHttpBody] logs whole bodies instead of request lines;
 * [useSystemKeyStore] trusts the operating system's certificate store (Windows-ROOT) where there is one.
 */
class AppContextProviderImpl(
    private val loggingHttpBody: Boolean,
    private val useSystemKeyStore: Boolean,
) : AppContextProvider {

    override fun <T> createClient(
        service: Class<T>,
        baseUrl: String,
        userAgent: String,
        logLevel: HttpLogLevel,
        dateFormat: String,
        timeoutSeconds: Int,
        loggingEnabled: Boolean,
        sendAuthHeader: Boolean,
        authHeaderProvider: AuthHeaderConfig?,
    ): T {
        // A fresh builder per call gives each client its own connection pool. timeoutSeconds sets
        // all three timeouts alike, e.g. 60 gives 60 s to connect, 60 s between reads and 60 s
        // between writes.
        val http = OkHttpClient.Builder()
            .connectTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder().header("User-Agent", userAgent)
                // The header goes out only when the flag is set and a provider is given. The
                // provider's values are read anew for each request, so a token that changes later
                // is picked up without rebuilding the client.
                if (sendAuthHeader && authHeaderProvider != null) {
                    request.header(authHeaderProvider.authHeaderName, authHeaderProvider.authHeader)
                }
                chain.proceed(request.build())
            }
        if (loggingEnabled) {
            val logger = HttpLoggingInterceptor { AppLogger.d("Http", it) }
            // Only one level exists, so the choice rests on the constructor flag alone: BODY when
            // it is set, BASIC otherwise.
            logger.level = when (logLevel) {
                HttpLogLevel.Default ->
                    if (loggingHttpBody) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.BASIC
            }
            http.addInterceptor(logger)
        }
        // When the store can't be loaded, the builder keeps OkHttp's default trust.
        if (useSystemKeyStore) systemTrustManager()?.let { tm ->
            val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }
            http.sslSocketFactory(ssl.socketFactory, tm)
        }
        // Retrofit rejects a base URL whose path doesn't end in a slash, so one is added, e.g.
        // host/api becomes host/api/.
        return Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(http.build())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setDateFormat(dateFormat).create()))
            .build()
            .create(service)
    }

    /** The trust manager of the Windows certificate store; null elsewhere, so the JVM's default applies. */
    private fun systemTrustManager(): X509TrustManager? = try {
        // The Windows-ROOT key store type exists only on Windows JVMs. Elsewhere getInstance
        // throws and the catch below returns null.
        val store = KeyStore.getInstance("Windows-ROOT").apply { load(null, null) }
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(store) }
            .trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
    } catch (e: Exception) {
        AppLogger.d("AppContextProvider", "No system key store here, using the default: ${e.message}")
        null
    }
}
