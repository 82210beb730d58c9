/*
 * Labels a tray menu action with a shortcut character and callback.
 */
package dk.ixmerex.desktop.foldersync.tray

data class TrayItem(
    val title: String,
    val shortcutKey: Char,
    val action: () -> Unit
)
