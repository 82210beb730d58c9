package dk.ixmerex.foldersync.database

import java.io.File

/** Backs the database file up, encrypted with a password, and restores such a backup over the current database. */
interface DatabaseBackupService {
    /**
     * Writes an encrypted copy of the database to [destination] (a file, or a folder to put a dated file in);
     * returns the file written.
     */
    fun backupDatabase(destination: File, password: String): File

    /**
     * Replaces the current database with the backup [source] and reopens it. A wrong [password] or a damaged file
     * throws and leaves the current database as it was.
     */
    fun restoreDatabase(source: File, password: String)
}
