package dk.ixmerex.foldersync.database.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * What the last sync of a v1 folder pair saw of one file or folder at [path] (relative to the pair's folders, `/`
 * separated) on each side; the next run compares with it to tell new, changed and deleted files apart.
 */
@DatabaseTable(tableName = "syncedfiles")
data class SyncedFile(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(index = true, uniqueCombo = true)
    var folderPairId: Int = 0,
    @DatabaseField(canBeNull = false, uniqueCombo = true)
    var path: String = "",
    @DatabaseField
    var isFolder: Boolean = false,
    @DatabaseField
    var localModified: Long = 0,
    @DatabaseField
    var localSize: Long = 0,
    @DatabaseField
    var remoteModified: Long = 0,
    @DatabaseField
    var remoteSize: Long = 0,
)
