package dk.ixmerex.android.foldersync.lib.database

import java.io.File

/** Opens the program's SQLite database and hands out its DAOs through [getDaoService]. */
interface DatabaseHelper {
    /** The SQLite file. */
    val databaseFile: File

    /** Opens the database and creates the tables that are missing. */
    fun initDb()

    /** Closes and reopens the database, e.g. after its file was moved or restored. */
    fun refreshDatabase()

    /** Writes the WAL into the database file, so the file alone holds every row. */
    fun doCheckpoint()

    /** Closes the database; [refreshDatabase] or [initDb] opens it again. */
    fun close()

    fun getDaoService(): DaoService
}
