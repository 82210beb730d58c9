package dk.ixmerex.foldersync.database.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import dk.ixmerex.foldersync.enums.SyncStatus
import java.util.Date

/**
 * The record of one sync run of a v1 [folderPair]: its [status], when it ran, what it checked, transferred
 * and deleted, and the [errors] it met (one message per line).
 */
@DatabaseTable(tableName = "synclogs")
data class SyncLog(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
    var folderPair: FolderPair? = null,
    @DatabaseField(canBeNull = false)
    var status: SyncStatus = SyncStatus.InProgress,
    @DatabaseField
    var createdDate: Date? = null,
    @DatabaseField
    var endSyncTime: Date? = null,
    @DatabaseField
    var filesChecked: Int = 0,
    @DatabaseField
    var filesTransferred: Int = 0,
    @DatabaseField
    var filesDeleted: Int = 0,
    @DatabaseField
    var dataTransferred: Long = 0,
    @DatabaseField
    var errors: String? = null,
)
