package dk.ixmerex.desktop.foldersync.main

/**
 * Represents the current phase of the application.
 */
sealed interface AppPhase {
    /**
     * Sealed, so an exhaustive when must cover all four phases.
     */
    data object Normal : AppPhase
    data object Onboarding : AppPhase
    data object Changelog : AppPhase
    data object Licensing : AppPhase
}
