package dk.ixmerex.foldersync.domain.models

import dk.ixmerex.foldersync.database.model.FolderPair
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2

/** Which generation of folder pair a value belongs to; [value] is the number routes and identifiers carry. */
enum class FolderPairVersion(val value: Int) {
    V1(1),
    V2(2);

    companion object {
        fun fromValue(value: Int): FolderPairVersion? = entries.firstOrNull { it.value == value }
    }
}

/** A folder pair of either generation, so syncing, queues, screens and routes can handle both alike. */
sealed class FolderPairInfo {
    abstract val id: Int
    abstract val name: String
    abstract val folderPairVersion: FolderPairVersion

    /** [folderPairVersion] as its number. */
    val version: Int get() = folderPairVersion.value

    data class V1(val folderPair: FolderPair) : FolderPairInfo() {
        override val id: Int get() = folderPair.id
        override val name: String get() = folderPair.name
        override val folderPairVersion: FolderPairVersion get() = FolderPairVersion.V1
    }

    data class V2(val folderPair: FolderPairV2) : FolderPairInfo() {
        override val id: Int get() = folderPair.id
        override val name: String get() = folderPair.name
        override val folderPairVersion: FolderPairVersion get() = FolderPairVersion.V2
    }
}

/** A folder pair's key: its [id] within its [version] (1 or 2). */
data class FolderPairIdentifier(
    val id: Int,
    val version: Int,
)

fun FolderPair.toFolderPairInfo(): FolderPairInfo.V1 = FolderPairInfo.V1(this)

fun FolderPairV2.toFolderPairInfo(): FolderPairInfo.V2 = FolderPairInfo.V2(this)

fun FolderPairInfo.toFolderPairIdentifier(): FolderPairIdentifier = FolderPairIdentifier(id, version)
