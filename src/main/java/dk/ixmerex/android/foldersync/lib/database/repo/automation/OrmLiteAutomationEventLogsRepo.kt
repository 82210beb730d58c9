/*
 * Adapts the automation-log store onto the shared ORMLite base. Both reads return logs in
 * descending order: per event through where with ascending = false, and overall through a direct
 * ORMLite query on the id column.
 */
package dk.ixmerex.android.foldersync.lib.database.repo.automation

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteRepo
import dk.ixmerex.foldersync.database.model.automation.AutomationEventLog
import dk.ixmerex.foldersync.database.repo.automation.AutomationLogRepository

/** The automation event logs in SQLite, newest first. */
class OrmLiteAutomationEventLogsRepo(daoService: DaoService) :
    OrmLiteRepo<AutomationEventLog, Int>(daoService, AutomationEventLog::class.java),
    AutomationLogRepository {
    override fun getLogs(eventId: Int): List<AutomationEventLog> = where("eventId", eventId, ascending = false)

    /**
     * Sorts on id descending, so the latest inserted rows come first for as long as ids grow with
     * each insert.
     */
    override fun getAllLogs(): List<AutomationEventLog> = dao.queryBuilder().orderBy("id", false).query()

    override fun upsertLog(log: AutomationEventLog): AutomationEventLog = save(log)

    override fun deleteLogs(eventId: Int) {
        // Removes all logs of the event.
        removeWhere("eventId", eventId)
    }
}
