package dk.ixmerex.foldersync.licensekey.domain

import kotlinx.serialization.Serializable

/** The stored licence: key, time of the last server check, end of updates and server status. */
@Serializable
data class LicenseInfo(
    val licenseKey: String? = null,
    val lastChecked: String? = null,
    val updatesExpires: String? = null,
    val status: String? = null,
)

/** What the licence server is sent to activate, check or release a key on this installation. */
data class LicenseInstallInfoDto(
    val licenseKey: String,
    val instanceName: String,
)

/** The licence server's verdict on a key; only [VALID] grants a licence. */
enum class LicenseKeyState {
    VALID,
    INVALID,
    EXPIRED,
    DISABLED,
}
