package dk.ixmerex.foldersync.database.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import dk.ixmerex.foldersync.enums.SyncType
import java.util.Date

/**
 * A v1 folder pair: a [localFolder] on this machine kept in sync with [remoteFolder] of [account], per [syncType].
 * Its schedules ([Schedule]), filters ([SyncRule]), logs, synced-file state and webhooks refer to it by [id].
 */
@DatabaseTable(tableName = "folderpairs")
data class FolderPair(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(canBeNull = false)
    var name: String = "",
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    var account: Account? = null,
    @DatabaseField(canBeNull = false)
    var remoteFolder: String = "",
    @DatabaseField(canBeNull = false)
    var localFolder: String = "",
    @DatabaseField(canBeNull = false)
    var syncType: SyncType = SyncType.TwoWay,
    @DatabaseField
    var isEnabled: Boolean = true,
    @DatabaseField
    var syncDeletions: Boolean = false,
    @DatabaseField
    var syncSubFolders: Boolean = true,
    @DatabaseField
    var instantSync: Boolean = false,
    @DatabaseField
    var hasPendingSync: Boolean = false,
    @DatabaseField
    var sortIndex: Int = 0,
    @DatabaseField
    var createdDate: Date? = null,
)
