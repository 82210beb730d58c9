package dk.ixmerex.foldersync.platform

import dk.ixmerex.foldersync.services.PermissionsManager
import java.awt.Desktop
import java.io.File
import java.io.IOException

/** What the program asks of the operating system: open a file with its own program. */
interface PlatformInfo {
    fun openFile(file: File)
}

/** [PlatformInfo] through AWT's Desktop where it can open files, else the system's opener started as a process. */
class DesktopPlatformProcessBuilder(private val permissionsManager: PermissionsManager) : PlatformInfo {
    override fun openFile(file: File) {
        if (!permissionsManager.canAccess(file)) throw IOException("Can't read ${file.path}")
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file)
            return
        }
        val os = System.getProperty("os.name").lowercase()
        val command = when {
            os.contains("win") -> listOf("cmd", "/c", "start", "", file.absolutePath)
            os.contains("mac") -> listOf("open", file.absolutePath)
            else -> listOf("xdg-open", file.absolutePath)
        }
        ProcessBuilder(command).inheritIO().start()
    }
}
