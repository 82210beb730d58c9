package dk.ixmerex.foldersync.database.model.automation

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

/**
 * A scheduled automation: at each time of the Quartz [cronExpression], while [enabled], its conditions
 * ([AutomationCondition]) are checked and, when all hold, its actions ([AutomationAction]) run.
 */
@DatabaseTable(tableName = "automation_events")
data class AutomationEvent(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(canBeNull = false)
    var name: String = "",
    @DatabaseField
    var enabled: Boolean = true,
    @DatabaseField(canBeNull = false)
    var cronExpression: String = "",
    @DatabaseField
    var lastRun: Date? = null,
    @DatabaseField
    var createdDate: Date? = null,
)
