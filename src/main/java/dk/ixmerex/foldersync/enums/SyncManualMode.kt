package dk.ixmerex.foldersync.enums

/** What a manual "sync" (one pair or all) does: ask the user, sync at once, or only analyze what a sync would do. */
enum class SyncManualMode {
    Ask,
    Sync,
    Analyze,
}
