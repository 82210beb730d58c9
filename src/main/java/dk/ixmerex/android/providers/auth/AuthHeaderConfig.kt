package dk.ixmerex.android.providers.auth

/** A header that an HTTP client adds to each request, e.g. an API key or a bearer token; read per request. */
interface AuthHeaderConfig {
    val authHeader: String
    val authHeaderName: String
}
