package dk.ixmerex.android.providers.dropbox

import dk.ixmerex.android.providers.client.AppContextProvider
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * The service's OAuth sign-in for a desktop program (authorization code with PKCE, no client secret): [start] gives
 * the authorize URL to open in the browser, [complete] trades the code that comes back for an access token.
 */
class DropboxLogin(private val appContextProvider: AppContextProvider) {

    /** A sign-in under way: [state] and [codeVerifier] belong to [authorizeUrl], which returns to [redirectUri]. */
    data class Pending(val authorizeUrl: String, val redirectUri: String, val state: String, val codeVerifier: String)

    fun start(redirectUri: String): Pending {
        val state = randomText(16)
        val verifier = randomText(48)
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val query = listOf(
            "client_id" to DropboxConfig.appKey,
            "response_type" to "code",
            "redirect_uri" to redirectUri,
            "state" to state,
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
        ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        return Pending("${DropboxConfig.authUrl.trimEnd('/')}/oauth2/authorize?$query", redirectUri, state, verifier)
    }

    /** The access token for [code]; throws when the service refuses the code. */
    fun complete(pending: Pending, code: String): String =
        DropboxConfig.client(appContextProvider, DropboxApi::class.java, DropboxConfig.apiUrl, null)
            .token(code, pending.redirectUri, pending.codeVerifier, DropboxConfig.appKey).result()
            .accessToken ?: error("The service sent no access token")

    private fun randomText(bytes: Int) = base64Url(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
