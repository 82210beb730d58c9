package dk.ixmerex.foldersync.configuration

/**
 * The Java system properties that point the program's outside services elsewhere, e.g. at the
 * stand-ins of `stubs/servers` on this machine. Without them the addresses the code names stay.
 */
object ServiceProperties {
    /** Base URL of the licence server. */
    const val LICENSING_URL = "foldersync.licensing.url"

    /** Error-report DSN, e.g. `http://key@127.0.0.1:47802/1`. */
    const val ERROR_REPORTS_DSN = "foldersync.errorreports.dsn"

    /** Host of the analytics endpoint, e.g. `http://127.0.0.1:47802`. */
    const val ANALYTICS_URL = "foldersync.analytics.url"
}

/** The value of the system property [property] when set (and not blank), else [default]. */
fun serviceUrl(property: String, default: String): String =
    System.getProperty(property)?.takeIf { it.isNotBlank() } ?: default
