package dk.ixmerex.foldersync.domain.models

/** Light or dark look: follow the system, or force one. */
enum class ThemeSelection {
    System,
    Dark,
    Light,
}

/**
 * The stored night-theme number as a [ThemeSelection]: 0 = System (the default), 1 = Dark,
 * 2 = Light, the order the main window cycles through; anything else falls back to System.
 */
fun Int.toThemeSelection(): ThemeSelection = ThemeSelection.entries.getOrElse(this) { ThemeSelection.System }
