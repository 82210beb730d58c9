package dk.ixmerex.android.foldersync.lib.database

import com.j256.ormlite.dao.Dao

/**
 * How the repositories reach their tables. A Dao belongs to the connection open at the time, so repositories ask
 * for it on each use rather than keeping it: [DatabaseHelper.refreshDatabase] reopens the connection.
 */
interface DaoService {
    fun <T, ID> dao(clazz: Class<T>): Dao<T, ID>
}
