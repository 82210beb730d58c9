/*
 * Holds the debug screen's toggles, last error message and process command path.
 */
package dk.ixmerex.desktop.foldersync.main

data class DebugUiState(
    val loggingHttpBody: Boolean,
    val conscryptEnabled: Boolean,
    val errorMsg: String? = null,
    val javaPath: String = "",
)
