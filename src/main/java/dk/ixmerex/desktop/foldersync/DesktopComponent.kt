package dk.ixmerex.desktop.foldersync

/** Marks the desktop program in the Koin module: one instance for the whole run. */
class DesktopComponent
