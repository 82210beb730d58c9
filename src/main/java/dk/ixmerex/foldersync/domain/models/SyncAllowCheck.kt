package dk.ixmerex.foldersync.domain.models

/** Whether a sync may start now, and if not, why. */
enum class SyncAllowCheck {
    Allowed,
    SyncDisabled,
    RestoreInProgress,
    NoNetwork,
    WifiRequired,
    ChargingRequired,
}
