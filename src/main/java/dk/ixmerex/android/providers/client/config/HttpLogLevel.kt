package dk.ixmerex.android.providers.client.config

/** How much of each HTTP exchange a client logs when logging is on; bodies only when the setting asks for them. */
enum class HttpLogLevel {
    Default,
}
