package dk.ixmerex.foldersync.database.model.automation

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** What an automation condition tests; [AutomationCondition.value] holds its argument. */
enum class AutomationConditionType {
    /** Any network connection. No value. */
    NetworkConnected,

    /** Running on mains power. No value. */
    Charging,

    /** Battery level at least `value` percent. */
    BatteryLevelAbove,

    /** Local time within `value` = "HH:mm-HH:mm" (may wrap past midnight). */
    TimeOfDayBetween,

    /** Today is one of `value` = comma-separated ISO day numbers, 1 = Monday. */
    DayOfWeek,
}

/** One condition of the automation event [eventId]; all of an event's conditions must hold for its actions to run. */
@DatabaseTable(tableName = "automation_conditions")
data class AutomationCondition(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(index = true)
    var eventId: Int = 0,
    @DatabaseField(canBeNull = false)
    var type: AutomationConditionType = AutomationConditionType.NetworkConnected,
    @DatabaseField
    var value: String? = null,
)
