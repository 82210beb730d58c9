package dk.ixmerex.foldersync.sync

/** One step of a sync, as an analyze run lists it and a sync carries it out; [toLeft] when it changes the left side. */
enum class SyncActionType(val toLeft: Boolean) {
    CreateFolderLeft(true),
    CreateFolderRight(false),
    CopyToLeft(true),
    CopyToRight(false),
    DeleteLeft(true),
    DeleteRight(false),
}

/** [type] on the entry at [path] (relative to the pair's folders, `/`-separated); [size] in bytes for copies. */
data class SyncAction(
    val type: SyncActionType,
    val path: String,
    val size: Long,
)
