package dk.ixmerex.foldersync.database.model.automation

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

/** Outcome of one run of an automation event. */
enum class AutomationLogStatus {
    Running,
    Completed,
    ConditionsNotMet,
    Failed,
}

/** The record of one run of the automation event [eventId]: when, how it ended, and a [message] (e.g. the error). */
@DatabaseTable(tableName = "automation_event_logs")
data class AutomationEventLog(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(index = true)
    var eventId: Int = 0,
    @DatabaseField(canBeNull = false)
    var status: AutomationLogStatus = AutomationLogStatus.Running,
    @DatabaseField
    var startTime: Date? = null,
    @DatabaseField
    var endTime: Date? = null,
    @DatabaseField
    var message: String? = null,
)
