package dk.ixmerex.foldersync.database.model.v2

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * When a v2 folder pair syncs by itself: every [intervalMinutes] (when > 0) or at a Quartz [cronExpression], and
 * only while its conditions hold ([requireWifi], [requireCharging]). The sync engine also checks these conditions
 * for instant and manual syncs. An [id] of 0 means not stored (e.g. [defaultFolderPairSchedule]).
 */
@DatabaseTable(tableName = "schedules_v2")
data class ScheduleV2(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(index = true)
    var folderPairId: Int = 0,
    @DatabaseField
    var name: String = "",
    @DatabaseField
    var enabled: Boolean = true,
    @DatabaseField
    var intervalMinutes: Int = 0,
    @DatabaseField
    var cronExpression: String? = null,
    @DatabaseField
    var requireWifi: Boolean = false,
    @DatabaseField
    var requireCharging: Boolean = false,
) {
    fun isEnabled(): Boolean = enabled
}

/** The schedule used when [folderPair] names none: enabled, no timed runs and no conditions. */
fun defaultFolderPairSchedule(folderPair: FolderPairV2): ScheduleV2 =
    ScheduleV2(folderPairId = folderPair.id, name = "Default")
