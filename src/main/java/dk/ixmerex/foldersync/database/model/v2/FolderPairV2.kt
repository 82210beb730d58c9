package dk.ixmerex.foldersync.database.model.v2

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.enums.SyncDirection
import java.util.Date

/**
 * A v2 folder pair: [leftFolderPath] on the [left] account kept in sync with [rightFolderPath] on the [right]
 * account, per [syncDirection]. Its schedules ([ScheduleV2]), filters, logs, synced-file state and webhooks refer to
 * it by [id]. Callers use both property and method forms (`id` and `id()`, `isEnabled` and `isInstantSyncEnabled()`),
 * so both are offered.
 */
@DatabaseTable(tableName = "folderpairs_v2")
data class FolderPairV2(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(canBeNull = false)
    var name: String = "",
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
    var left: Account = Account(),
    @DatabaseField(canBeNull = false)
    var leftFolderPath: String = "",
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
    var right: Account = Account(),
    @DatabaseField(canBeNull = false)
    var rightFolderPath: String = "",
    @DatabaseField(canBeNull = false)
    var syncDirection: SyncDirection = SyncDirection.TwoWay,
    @DatabaseField
    var isEnabled: Boolean = true,
    /** Sync when a file in the local folder changes (instant sync). */
    @DatabaseField
    var syncOnChanges: Boolean = false,
    @DatabaseField
    var syncDeletions: Boolean = false,
    /** The schedule whose conditions gate instant syncs; null = [defaultFolderPairSchedule]. */
    @DatabaseField
    var instantSyncScheduleId: Int? = null,
    /** A change was seen while syncing was not allowed; the next allowed run picks it up. */
    @DatabaseField
    var hasPendingSync: Boolean = false,
    @DatabaseField
    var sortIndex: Int = 0,
    @DatabaseField
    var createdDate: Date? = null,
) {
    /** The folder on this machine that instant sync watches: the local-storage side, right first; "" if none. */
    val localPath: String
        get() = when {
            right.type == CloudClientType.LocalStorage -> rightFolderPath
            left.type == CloudClientType.LocalStorage -> leftFolderPath
            else -> ""
        }

    fun id(): Int = id

    /** True when the pair is enabled, syncs on changes and has a local side to watch. */
    fun isInstantSyncEnabled(): Boolean = isEnabled && syncOnChanges && localPath.isNotEmpty()

    fun syncsDeletions(): Boolean = syncDeletions

    fun scheduleId(): Int? = instantSyncScheduleId

    fun setPendingSync(pending: Boolean) {
        hasPendingSync = pending
    }
}
