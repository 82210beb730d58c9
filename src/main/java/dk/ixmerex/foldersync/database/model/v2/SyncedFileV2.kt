package dk.ixmerex.foldersync.database.model.v2

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * What the last sync of a v2 folder pair saw of one file or folder at [path] (relative to the pair's folders, `/`
 * separated) on the left and right side; the next run compares with it to tell new, changed and deleted files apart.
 */
@DatabaseTable(tableName = "syncedfiles_v2")
data class SyncedFileV2(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(index = true, uniqueCombo = true)
    var folderPairId: Int = 0,
    @DatabaseField(canBeNull = false, uniqueCombo = true)
    var path: String = "",
    @DatabaseField
    var isFolder: Boolean = false,
    @DatabaseField
    var leftModified: Long = 0,
    @DatabaseField
    var leftSize: Long = 0,
    @DatabaseField
    var rightModified: Long = 0,
    @DatabaseField
    var rightSize: Long = 0,
)
