package dk.ixmerex.foldersync.database.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import dk.ixmerex.foldersync.enums.SyncFilterType

/**
 * A v1 folder pair filter: a file or folder matching [type] with [stringValue]/[longValue] is included
 * ([include] = true) or excluded. Values as [SyncFilterType] describes.
 */
@DatabaseTable(tableName = "syncrules")
data class SyncRule(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(index = true)
    var folderPairId: Int = 0,
    @DatabaseField(canBeNull = false)
    var type: SyncFilterType = SyncFilterType.FileNameContains,
    @DatabaseField
    var stringValue: String? = null,
    @DatabaseField
    var longValue: Long = 0,
    @DatabaseField
    var include: Boolean = false,
)
