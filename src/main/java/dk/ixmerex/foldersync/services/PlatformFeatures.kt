package dk.ixmerex.foldersync.services

import java.awt.GraphicsEnvironment
import java.awt.SystemTray

/** What the desktop this program runs on offers, so settings show only the options that work here. */
interface PlatformFeatures {
    /** The desktop has a system tray (close to tray, tray icon, start minimised). */
    val supportsTray: Boolean

    /** The program can install itself to start on login (see the autostart service). */
    val supportsLaunchOnLogin: Boolean
}

/** [PlatformFeatures] from AWT and the OS name: autostart is written for Linux and macOS. */
class DesktopPlatformFeatures : PlatformFeatures {
    override val supportsTray: Boolean
        get() = !GraphicsEnvironment.isHeadless() && SystemTray.isSupported()

    override val supportsLaunchOnLogin: Boolean =
        System.getProperty("os.name").orEmpty().lowercase().let { it.contains("linux") || it.contains("mac") }
}
