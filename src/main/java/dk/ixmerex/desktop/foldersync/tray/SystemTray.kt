package dk.ixmerex.desktop.foldersync.tray

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

object SystemTray {
    /**
     * Returns whether system tray is supported on the current platform.
     */
    fun isSupported(): Boolean {
        return isTraySupported
    }

    /**
     * The tray is always enabled.
     */
    fun isEnabled(): Boolean {
        return true
    }

    /**
     * Has no effect.
     */
    fun setEnabled(enabled: Boolean) {
    }

    /**
     * Shows the tray icon and its menu when [enabled] is set.
     */
    @Composable
    fun showTray(enabled: Boolean, scope: ApplicationScope) {
        // Remembered even when the tray is hidden, so the same state is kept if enabled flips back
        // and forth.
        val trayState = rememberTrayState()

        // Each host gets its own tray icon resource; every host other than Windows and Linux falls
        // back to the PNG.
        val iconPath = when (hostOs) {
            OS.Windows -> "images/icon_foldersync.svg"
            OS.Linux -> "images/icon_foldersync_tray_linux.svg"
            else -> "images/foldersync_tray_white.png"
        }
        val icon = painterResource(iconPath)
        if (enabled) {
            // Clicking the icon runs the click item's action, which does nothing until initialize
            // has run.
            scope.Tray(
                icon = icon,
                state = trayState,
                tooltip = "FolderSync Desktop",
                onAction = { clickItem?.action?.invoke() },
                menu = {
                    // One menu entry per registered item
                    for (item in items) {
                        Item(
                            text = item.title,
                            onClick = { item.action.invoke() }
                        )
                    }
                }
            )
        }
    }

    private var registered = false
    private var clickItem: TrayItem? = null

    /**
     * Registers the click item and the menu items; only the first call takes effect.
     */
    fun initialize(item: TrayItem, items: List<TrayItem>) {
        // Later calls are ignored, so the click item and menu items cannot be replaced once set.
        if (!registered) {
            registered = true
            clickItem = item
            this.items = items
        }
    }

    /**
     * Empty until initialize runs, so the menu has no entries before then.
     */
    private var items: List<TrayItem> = emptyList()
}
