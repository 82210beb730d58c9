package dk.ixmerex.kotlin.platform.files

import java.io.File

/**
 * The per-user folder where the program keeps its data: `%APPDATA%\<app>` on Windows,
 * `~/Library/Application Support/<app>` on macOS and `$XDG_DATA_HOME/<app>` (or `~/.local/share/<app>`) elsewhere.
 * It follows `user.home`, so `-Duser.home` moves it.
 */
object AppDataPaths {

    fun getAppDataPath(appName: String): File {
        val home = System.getProperty("user.home")
        val os = System.getProperty("os.name").orEmpty().lowercase()
        val base = when {
            os.contains("win") -> System.getenv("APPDATA")?.let(::File) ?: File(home, "AppData/Roaming")
            os.contains("mac") -> File(home, "Library/Application Support")
            else -> File(home, ".local/share")
        }
        return File(base, appName).apply { mkdirs() }
    }
}
