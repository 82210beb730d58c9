package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.configuration.ServiceProperties
import dk.ixmerex.foldersync.configuration.serviceUrl

/** Where the program's own backends are, so one place decides (and a setting can move them). */
interface BackendConfigService {
    /** Base URL of the licence server. */
    val licensingBaseUrl: String
}

/** [BackendConfigService] of the desktop app: the vendor's addresses unless a system property points elsewhere. */
class DesktopBackendConfigService : BackendConfigService {
    override val licensingBaseUrl: String =
        serviceUrl(ServiceProperties.LICENSING_URL, "https://licensing.syncvendor.example")
}
