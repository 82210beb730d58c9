package dk.ixmerex.desktop.foldersync

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import java.util.prefs.Preferences

/**
 * The main window's placement, position and size, kept in the same preferences node as the other
 * preferences. AppState writes them when the app closes; MainKt reads them for the next window.
 */
class DesktopPreferences(nodePath: String) {

    private val store = Preferences.userRoot().node(nodePath)

    fun setWindowPlacement(placement: WindowPlacement) = save { put("window_placement", placement.name) }

    /** Only an absolute position is kept; otherwise the platform places the next window. */
    fun setWindowPosition(position: WindowPosition) = save {
        if (position is WindowPosition.Absolute) {
            putFloat("window_x", position.x.value)
            putFloat("window_y", position.y.value)
        } else {
            remove("window_x")
        }
    }

    fun setWindowWidth(width: Float) = save { putFloat("window_width", width) }

    fun setWindowHeight(height: Float) = save { putFloat("window_height", height) }

    fun placement(): WindowPlacement =
        WindowPlacement.entries.firstOrNull { it.name == store.get("window_placement", null) } ?: WindowPlacement.Floating

    fun position(): WindowPosition =
        if (store.get("window_x", null) == null) WindowPosition.PlatformDefault
        else WindowPosition(store.getFloat("window_x", 0f).dp, store.getFloat("window_y", 0f).dp)

    fun width(): Dp = store.getFloat("window_width", 1100f).dp

    fun height(): Dp = store.getFloat("window_height", 760f).dp

    private fun save(block: Preferences.() -> Unit) {
        store.block()
        store.flush()
    }
}

/** The read side of [DesktopPreferences], under the name MainKt uses. */
typealias WindowPrefs = DesktopPreferences
