/*
 * Encrypts backups of the SQLite file and restores them. backupDatabase takes a snapshot of the
 * file under a lock on the helper and encrypts that snapshot to the target. restoreDatabase
 * decrypts to a temporary file, then, under the same lock, closes the helper, swaps the file in
 * and reopens it. The temporary files are deleted in finally blocks whether or not the steps
 * succeed.
 */
package dk.ixmerex.android.foldersync.lib.database

import dk.ixmerex.android.providers.file.FileProvider
import dk.ixmerex.foldersync.database.DatabaseBackupService
import dk.ixmerex.foldersync.encryption.FileEncryptionHelper
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Backs [currentDbFile] up encrypted with a password and restores such a backup over it. Backups are taken after a
 * WAL checkpoint, so the file alone holds every row; a restore is decrypted into [tempFolder] first, so a wrong
 * password leaves the database as it was.
 */
class DatabaseBackupServiceImpl(
    private val fileProvider: FileProvider,
    private val databaseHelper: DatabaseHelper,
    private val fileEncryptionHelper: FileEncryptionHelper,
    private val currentDbFile: File,
    private val tempFolder: File,
) : DatabaseBackupService {
    override fun backupDatabase(destination: File, password: String): File {
        // A directory destination gets a file name built from the local date and time in the
        // yyyyMMdd-HHmmss pattern; any other destination is used as given.
        val target = if (destination.isDirectory) {
            File(destination, "foldersync-${SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())}.db.backup")
        } else {
            destination
        }
        val copy = fileProvider.createTempFile("dbbackup", ".db")
        try {
            // Checkpoint and copy run under one lock on the helper, which restore also takes, so a
            // restore from this service can't run between them. Encryption then works on the
            // private copy outside the lock.
            synchronized(databaseHelper) {
                databaseHelper.doCheckpoint()
                currentDbFile.copyTo(copy, overwrite = true)
            }
            fileEncryptionHelper.encryptFile(copy, target, password)
        } finally {
            copy.delete()
        }
        AppLogger.i(logTag(this), "Database backed up to $target")
        return target
    }

    override fun restoreDatabase(source: File, password: String) {
        tempFolder.mkdirs()
        val plain = File(tempFolder, "restore-${System.nanoTime()}.db")
        try {
            fileEncryptionHelper.decryptFile(source, plain, password)
            synchronized(databaseHelper) {
                databaseHelper.close()
                // The old WAL and shared-memory files are deleted so that SQLite can't apply the
                // old database's log to the restored file when it reopens.
                listOf("-wal", "-shm").forEach { File(currentDbFile.path + it).delete() }
                Files.move(plain.toPath(), currentDbFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                // Reopens the connection on the new file. Repositories pick up new DAOs because
                // they ask DaoService for one on each use.
                databaseHelper.refreshDatabase()
            }
        } finally {
            plain.delete()
        }
        AppLogger.i(logTag(this), "Database restored from $source")
    }
}
