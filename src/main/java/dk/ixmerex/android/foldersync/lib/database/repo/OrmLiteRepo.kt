package dk.ixmerex.android.foldersync.lib.database.repo

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.misc.TransactionManager
import com.j256.ormlite.stmt.SelectArg
import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.foldersync.enums.SyncStatus
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag

/**
 * The common reads and writes of the OrmLite repositories on the table of [clazz]. The DAO is asked from
 * [daoService] on each use, as the database may have been reopened; values always go in as query parameters.
 */
abstract class OrmLiteRepo<T : Any, ID>(
    protected val daoService: DaoService,
    private val clazz: Class<T>,
) {
    protected val dao: Dao<T, ID> get() = daoService.dao(clazz)

    protected fun find(id: ID): T? = dao.queryForId(id)

    protected fun all(orderBy: String = "id"): List<T> =
        dao.queryBuilder().orderBy(orderBy, true).orderBy("id", true).query()

    protected fun where(column: String, value: Any, orderBy: String = "id", ascending: Boolean = true): List<T> =
        daoService.select(clazz, column, value, orderBy, ascending)

    protected fun save(item: T): T = daoService.upsert(clazz, item)

    protected fun remove(item: T) {
        dao.delete(item)
    }

    protected fun removeWhere(column: String, value: Any): Int = daoService.deleteWhere(clazz, column, value)

    /** Runs [block] in one transaction, so a cascade is done entirely or not at all. */
    protected fun <R> inTransaction(block: () -> R): R =
        TransactionManager.callInTransaction(dao.connectionSource, block)
}

/** The rows of [clazz] whose [column] equals [value], ordered by [orderBy] (then id). */
internal fun <T> DaoService.select(
    clazz: Class<T>,
    column: String,
    value: Any,
    orderBy: String = "id",
    ascending: Boolean = true,
): List<T> = dao<T, Any>(clazz).queryBuilder().orderBy(orderBy, ascending).orderBy("id", ascending)
    .apply { where().eq(column, SelectArg(value)) }.query()

/** Inserts [item] (generated id 0) or updates it; returns it with its id set. */
internal fun <T : Any> DaoService.upsert(clazz: Class<T>, item: T): T =
    item.also { dao<T, Any>(clazz).createOrUpdate(it) }

internal fun <T : Any> DaoService.delete(clazz: Class<T>, item: T) {
    dao<T, Any>(clazz).delete(item)
}

/** Deletes the rows of [clazz] whose [column] equals [value]; returns how many. */
internal fun <T> DaoService.deleteWhere(clazz: Class<T>, column: String, value: Any): Int =
    dao<T, Any>(clazz).deleteBuilder().run {
        where().eq(column, SelectArg(value))
        delete()
    }

/**
 * The sync logs of v1 and v2 pairs (same columns, [L] = the log class), newest first: [fail] marks a log as failed.
 * Implements the members of both `SyncLogsRepo` interfaces.
 */
abstract class OrmLiteSyncLogsBase<L : Any>(
    daoService: DaoService,
    clazz: Class<L>,
    private val fail: (L) -> Unit,
) : OrmLiteRepo<L, Int>(daoService, clazz) {
    fun getSyncLogs(folderPairId: Int): List<L> = where(PAIR, folderPairId, ascending = false)

    fun getLatestSyncLogs(limit: Int): List<L> =
        dao.queryBuilder().orderBy("id", false).limit(limit.toLong()).query()

    fun getLastSyncLog(folderPairId: Int): L? = dao.queryBuilder().orderBy("id", false)
        .apply { where().eq(PAIR, SelectArg(folderPairId)) }.queryForFirst()

    fun getSyncLog(id: Int): L? = find(id)

    fun upsertSyncLog(syncLog: L): L = save(syncLog)

    fun deleteSyncLog(syncLog: L) = remove(syncLog)

    fun deleteSyncLogs(folderPairId: Int) {
        removeWhere(PAIR, folderPairId)
    }

    fun deleteOldSyncLogs(folderPairId: Int, keep: Int): Int {
        val ids = dao.queryBuilder().selectColumns("id").orderBy("id", false)
            .apply { where().eq(PAIR, SelectArg(folderPairId)) }.query().drop(keep).map { dao.extractId(it) }
        return if (ids.isEmpty()) 0 else dao.deleteIds(ids)
    }

    @Synchronized
    fun resetFailedSyncLogs() {
        val stuck = where("status", SyncStatus.InProgress)
        stuck.forEach {
            fail(it)
            dao.update(it)
        }
        if (stuck.isNotEmpty()) AppLogger.w(logTag(this), null, "${stuck.size} unfinished sync logs marked failed")
    }

    private companion object {
        const val PAIR = "folderPair_id"
    }
}

/** The synced-file state of v1 and v2 pairs (same columns, [F] = the state class); one row per pair and path. */
abstract class OrmLiteSyncedFilesBase<F : Any>(
    daoService: DaoService,
    clazz: Class<F>,
) : OrmLiteRepo<F, Int>(daoService, clazz) {
    fun getSyncedFiles(folderPairId: Int): List<F> = where(PAIR, folderPairId, orderBy = "path")

    fun getSyncedFile(folderPairId: Int, path: String): F? = dao.queryBuilder()
        .apply { where().eq(PAIR, SelectArg(folderPairId)).and().eq("path", SelectArg(path)) }.queryForFirst()

    fun upsertSyncedFile(syncedFile: F): F = save(syncedFile)

    fun deleteSyncedFile(syncedFile: F) = remove(syncedFile)

    fun deleteSyncedFiles(folderPairId: Int) {
        removeWhere(PAIR, folderPairId)
    }

    private companion object {
        const val PAIR = "folderPairId"
    }
}

/** The webhooks of v1 and v2 pairs (same columns, [W] = the webhook class). */
abstract class OrmLiteWebhooksBase<W : Any>(
    daoService: DaoService,
    clazz: Class<W>,
) : OrmLiteRepo<W, Int>(daoService, clazz) {
    fun getWebhooks(folderPairId: Int): List<W> = where("folderPairId", folderPairId)

    fun getWebhook(id: Int): W? = find(id)

    fun upsertWebhook(webhook: W): W = save(webhook)

    fun deleteWebhook(webhook: W) = remove(webhook)

    fun deleteWebhooks(folderPairId: Int) {
        removeWhere("folderPairId", folderPairId)
    }
}
