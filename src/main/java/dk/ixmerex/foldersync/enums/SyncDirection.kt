package dk.ixmerex.foldersync.enums

/** Which way a v2 folder pair copies files: into the left folder, into the right folder, or both ways. */
enum class SyncDirection {
    ToLeftFolder,
    ToRightFolder,
    TwoWay,
}
