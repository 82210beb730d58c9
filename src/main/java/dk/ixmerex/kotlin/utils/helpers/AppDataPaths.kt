package dk.ixmerex.kotlin.utils.helpers

import java.io.File

/** The same app-data folder as [dk.ixmerex.kotlin.platform.files.AppDataPaths], under the name AppState uses. */
object AppDataPaths {

    fun getAppDataFolder(appName: String): File = dk.ixmerex.kotlin.platform.files.AppDataPaths.getAppDataPath(appName)
}
