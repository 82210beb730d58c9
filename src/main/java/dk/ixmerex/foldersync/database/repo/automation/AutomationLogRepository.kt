package dk.ixmerex.foldersync.database.repo.automation

import dk.ixmerex.foldersync.database.model.automation.AutomationEventLog

/** The automation event logs, newest first (`OrmLiteAutomationEventLogsRepo` implements it). */
interface AutomationLogRepository {
    fun getLogs(eventId: Int): List<AutomationEventLog>

    fun getAllLogs(): List<AutomationEventLog>

    /** Inserts (id 0) or updates [log]; returns it with its id set. */
    fun upsertLog(log: AutomationEventLog): AutomationEventLog

    fun deleteLogs(eventId: Int)
}
