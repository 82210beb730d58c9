package dk.ixmerex.foldersync.database.model.automation

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** What an automation action does. */
enum class AutomationActionType {
    /** Sync the v2 folder pair [AutomationAction.targetId]. */
    SyncFolderPair,

    /** Sync every enabled folder pair. */
    SyncAllFolderPairs,

    /** Back up the database into the folder [AutomationAction.targetPath], encrypted with [AutomationAction.password]. */
    BackupDatabase,
}

/** One action of the automation event [eventId]; an event's actions run in [sortIndex] order. */
@DatabaseTable(tableName = "automation_actions")
data class AutomationAction(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(index = true)
    var eventId: Int = 0,
    @DatabaseField(canBeNull = false)
    var type: AutomationActionType = AutomationActionType.SyncAllFolderPairs,
    @DatabaseField
    var targetId: Int? = null,
    @DatabaseField
    var targetPath: String? = null,
    @DatabaseField
    var password: String? = null,
    @DatabaseField
    var sortIndex: Int = 0,
)
