/*
 * Opens, closes and reopens the desktop SQLite database through OrmLite. The one open pooled
 * connection source lives in a volatile field, and the DAO factory reads that field on every
 * request. initDb creates every missing table before it publishes the source. refreshDatabase is
 * close followed by initDb, and doCheckpoint folds the WAL back into the database file. The
 * methods that change the field are synchronized on the helper, while checkpoint and DAO lookups
 * read the field without the lock.
 */
package dk.ixmerex.storage.db.desktop

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.DaoManager
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource
import com.j256.ormlite.table.TableUtils
import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.android.foldersync.lib.database.DatabaseHelper
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.database.model.Favorite
import dk.ixmerex.foldersync.database.model.FolderPair
import dk.ixmerex.foldersync.database.model.Schedule
import dk.ixmerex.foldersync.database.model.Setting
import dk.ixmerex.foldersync.database.model.SyncLog
import dk.ixmerex.foldersync.database.model.SyncRule
import dk.ixmerex.foldersync.database.model.SyncedFile
import dk.ixmerex.foldersync.database.model.Webhook
import dk.ixmerex.foldersync.database.model.automation.AutomationAction
import dk.ixmerex.foldersync.database.model.automation.AutomationCondition
import dk.ixmerex.foldersync.database.model.automation.AutomationEvent
import dk.ixmerex.foldersync.database.model.automation.AutomationEventLog
import dk.ixmerex.foldersync.database.model.v2.FilterV2
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2
import dk.ixmerex.foldersync.database.model.v2.SyncLogV2
import dk.ixmerex.foldersync.database.model.v2.SyncedFileV2
import dk.ixmerex.foldersync.database.model.v2.WebhookV2
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.io.File

/**
 * The SQLite database `<resourcesPath>/<assetFolder>/<databaseName>` through OrmLite, in WAL mode. The connection
 * can be closed and reopened (file moved or restored); the [DaoService] always hands out DAOs of the open one.
 */
class DatabaseHelperImpl(
    resourcesPath: File,
    assetFolder: String,
    databaseName: String,
) : DatabaseHelper {
    override val databaseFile = File(File(resourcesPath, assetFolder), databaseName)

    /**
     * Null while closed. Volatile so that DAO lookups and checkpoints on other threads see an open
     * or close without taking the lock.
     */
    @Volatile
    private var source: JdbcPooledConnectionSource? = null

    private val daoService = object : DaoService {
        // DaoManager caches DAOs per source and class, which is why close clears that cache before
        // the source is replaced.
        override fun <T, ID> dao(clazz: Class<T>): Dao<T, ID> =
            DaoManager.createDao(source ?: throw IllegalStateException("Database is not open"), clazz)
    }

    @Synchronized
    override fun initDb() {
        // Calling this while the database is open does nothing.
        if (source != null) return
        databaseFile.parentFile?.mkdirs()
        // WAL lets readers go on during a write, and busy_timeout asks SQLite to wait up to 10000
        // ms on a locked database before failing.
        val url = "jdbc:sqlite:${databaseFile.absolutePath}?journal_mode=WAL&busy_timeout=10000"
        val opened = JdbcPooledConnectionSource(url)
        try {
            TABLES.forEach { TableUtils.createTableIfNotExists(opened, it) }
        } catch (e: Exception) {
            opened.close()
            throw e
        }
        source = opened
        AppLogger.i(logTag(this), "Database opened: $databaseFile")
    }

    @Synchronized
    override fun refreshDatabase() {
        close()
        initDb()
    }

    override fun doCheckpoint() {
        val open = source ?: return
        val connection = open.getReadWriteConnection(null)
        try {
            // TRUNCATE copies the WAL into the database and empties the WAL file. The first column
            // read is the busy flag, which is nonzero when the checkpoint could not finish.
            val busy = connection.queryForLong("PRAGMA wal_checkpoint(TRUNCATE)")
            AppLogger.d(logTag(this), "WAL checkpoint done, busy = $busy")
        } finally {
            open.releaseConnection(connection)
        }
    }

    @Synchronized
    override fun close() {
        val open = source ?: return
        // Cleared first, so DAO requests fail at once instead of reaching a closing source.
        source = null
        DaoManager.clearCache()
        open.close()
        AppLogger.i(logTag(this), "Database closed")
    }

    override fun getDaoService(): DaoService = daoService

    private companion object {
        /**
         * createTableIfNotExists leaves existing tables and their rows as they are, so reopening
         * keeps all data.
         */
        val TABLES = listOf(
            Setting::class.java, Account::class.java, Favorite::class.java, FolderPair::class.java,
            Schedule::class.java, SyncRule::class.java, SyncLog::class.java, SyncedFile::class.java,
            Webhook::class.java, FolderPairV2::class.java, ScheduleV2::class.java, FilterV2::class.java,
            SyncLogV2::class.java, SyncedFileV2::class.java, WebhookV2::class.java, AutomationEvent::class.java,
            AutomationCondition::class.java, AutomationAction::class.java, AutomationEventLog::class.java,
        )
    }
}
