/*
 * Registers or unregisters the app to start at login by copying a bundled template file into the
 * per-user autostart folder of the host OS, or by deleting that file. On Linux a desktop entry
 * goes to ~/.config/autostart, and on macOS a launchd plist goes to ~/Library/LaunchAgents. On any
 * other OS both methods do nothing. Install and remove each build the same folder and file name
 * per OS, so a path changed in one method must be changed in the other.
 */
package dk.ixmerex.desktop.foldersync.autostart

import androidx.compose.ui.res.useResource
import dk.ixmerex.foldersync.services.AutostartService
import java.io.File
import java.io.FileOutputStream
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

class AutostartInstaller : AutostartService {
    override fun installAutostart() {
        when (hostOs) {
            OS.Linux -> {
                val linuxAutostartDir = File(System.getProperty("user.home"), ".config/autostart")
                if (!linuxAutostartDir.exists()) {
                    linuxAutostartDir.mkdirs()
                }

                val desktopFile = File(linuxAutostartDir, "foldersync-desktop.desktop")
                // An existing entry is left as it is, so repeated installs do not overwrite it
                // even if its content differs from the bundled resource. The resource is streamed
                // straight into the new file, and use closes the output stream.
                if (!desktopFile.exists()) {
                    useResource("files/foldersync-desktop.desktop") { resource ->
                        FileOutputStream(desktopFile).use { output ->
                            resource.copyTo(output)
                        }
                    }
                }
            }

            OS.MacOS -> {
                val macosAutostartDir = File(System.getProperty("user.home"), "Library/LaunchAgents")
                if (!macosAutostartDir.exists()) {
                    macosAutostartDir.mkdirs()
                }

                val plistFile = File(macosAutostartDir, "dk.ixmerex.desktop.foldersync.plist")
                if (!plistFile.exists()) {
                    useResource("files/macos_startup.plist") { resource ->
                        FileOutputStream(plistFile).use { output ->
                            resource.copyTo(output)
                        }
                    }
                }
            }

            else -> {
            }
        }
    }

    override fun removeAutostart() {
        when (hostOs) {
            OS.Linux -> {
                val linuxAutostartDir = File(System.getProperty("user.home"), ".config/autostart")
                val desktopFile = File(linuxAutostartDir, "foldersync-desktop.desktop")
                // Removal deletes only the file; the autostart folder stays even if install
                // created it.
                if (desktopFile.exists()) {
                    desktopFile.delete()
                }
            }

            OS.MacOS -> {
                val macosAutostartDir = File(System.getProperty("user.home"), "Library/LaunchAgents")
                val plistFile = File(macosAutostartDir, "dk.ixmerex.desktop.foldersync.plist")
                if (plistFile.exists()) {
                    plistFile.delete()
                }
            }

            else -> {
            }
        }
    }
}
