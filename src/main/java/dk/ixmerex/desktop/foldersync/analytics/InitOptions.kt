package dk.ixmerex.desktop.foldersync.analytics

/**
 * Options to customize Aptabase initialization.
 */
data class InitOptions(
    /**
     * Host URL for the Aptabase server.
     */
    val host: String? = null,
)
