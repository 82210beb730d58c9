package dk.ixmerex.foldersync.sync

/** One step of a sync, as an analyze run lists it and a sync carries it out; kinds in Left/Right pairs, in this order. */
enum class SyncActionType {
    CreateFolderLeft,
    CreateFolderRight,
    CopyToLeft,
    CopyToRight,
    DeleteLeft,
    DeleteRight,
    ;

    val toLeft: Boolean get() = ordinal % 2 == 0
}

/** [type] on the entry at [path] (relative to the pair's folders, `/`-separated); [size] in bytes for copies. */
data class SyncAction(
    val type: SyncActionType,
    val path: String,
    val size: Long,
)
