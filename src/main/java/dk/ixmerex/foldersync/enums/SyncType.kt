package dk.ixmerex.foldersync.enums

/** Which way a v1 folder pair copies files between its local folder and its account's remote folder. */
enum class SyncType {
    ToRemoteFolder,
    ToLocalFolder,
    TwoWay,
}
