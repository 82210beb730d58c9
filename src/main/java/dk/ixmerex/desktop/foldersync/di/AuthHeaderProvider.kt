/*
 * Supplies a fixed header name and value, returned unchanged on every read, for authenticated
 * requests.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.providers.auth.AuthHeaderConfig

open class AuthHeaderProvider internal constructor() : AuthHeaderConfig {
    override val authHeader: String
        get() = "YOUR_API_KEY"
    override val authHeaderName: String
        get() = "X-Api-Key"
}
