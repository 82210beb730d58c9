package dk.ixmerex.foldersync.enums

/** State of one sync run as its log records it; a log still [InProgress] after a restart was cut off by a crash. */
enum class SyncStatus {
    InProgress,
    Completed,
    CompletedWithErrors,
    Failed,
    Cancelled,
}
