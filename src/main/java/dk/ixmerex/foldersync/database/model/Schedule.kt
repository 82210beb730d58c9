package dk.ixmerex.foldersync.database.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * When a v1 folder pair syncs by itself: every [intervalMinutes] (when > 0) or at a Quartz [cronExpression],
 * and only while the conditions hold ([requireWifi], [requireCharging]).
 */
@DatabaseTable(tableName = "schedules")
data class Schedule(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(index = true)
    var folderPairId: Int = 0,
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
)
