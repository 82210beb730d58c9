/*
 * Runs copy, move, rename, delete and folder creation through the CloudClient that the factory
 * gives for each account, each inside one IO scope that shutdown can cancel. A move within the
 * same local account is a file rename. Every other move copies the whole tree and then deletes the
 * source. Target and name checks throw IllegalArgumentException before anything is touched.
 */
package dk.ixmerex.foldersync.services

import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive

/** The file manager's operations on any account, also between accounts; [shutdown] stops what is still pending. */
class FileOperationsService(private val cloudClientFactory: CloudClientFactory) {
    /**
     * SupervisorJob keeps one failed operation from cancelling the others; after cancel, new async
     * blocks start cancelled, so await throws.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Copies [file] (a folder with its contents) from [from] into [targetFolder] on [to]; returns the copy. */
    suspend fun copy(from: Account, file: CloudFile, to: Account, targetFolder: String): CloudFile = run {
        checkTarget(from, file, to, targetFolder)
        copyTree(client(from), file, client(to), targetFolder, file.name)
    }

    /** Moves [file] into [targetFolder] on [to]. */
    suspend fun move(from: Account, file: CloudFile, to: Account, targetFolder: String): CloudFile = run {
        checkTarget(from, file, to, targetFolder)
        relocate(from, file, to, targetFolder, file.name)
    }

    /** Gives [file] the name [newName] in its folder. */
    suspend fun rename(account: Account, file: CloudFile, newName: String): CloudFile = run {
        checkName(newName)
        relocate(account, file, account, file.path.removeSuffix(file.name).trimEnd('/', '\\').ifEmpty { "/" }, newName)
    }

    suspend fun delete(account: Account, file: CloudFile) = run { client(account).delete(file.path) }

    suspend fun createFolder(account: Account, parentPath: String, name: String): CloudFile = run {
        checkName(name)
        client(account).let { it.createFolder(it.childPath(parentPath, name)) }
    }

    /** Stops pending operations; later calls fail. */
    fun shutdown() {
        AppLogger.i(logTag(this), "Stopping file operations")
        scope.cancel()
    }

    /**
     * The block is a child of scope, not of the caller, so only scope.cancel stops it; the
     * caller's cancellation ends just the await.
     */
    private suspend fun <T> run(block: suspend CoroutineScope.() -> T): T = scope.async(block = block).await()

    private fun client(account: Account) = cloudClientFactory.getClient(account)

    /** A rename on this machine's file system where it can be; else a copy, then the original is deleted. */
    private suspend fun CoroutineScope.relocate(
        from: Account,
        file: CloudFile,
        to: Account,
        folder: String,
        name: String,
    ): CloudFile {
        val target = client(to)
        val path = target.childPath(folder, name)
        if (from.id == to.id && from.type == CloudClientType.LocalStorage) {
            // Fails rather than overwrite an existing target. It also fails when renameTo returns
            // false, e.g. across drives.
            if (File(path).exists() || !File(file.path).renameTo(File(path))) error("Can't move ${file.path} to $path")
            return target.stat(path) ?: error("$path is missing after the move")
        }
        // The source is deleted only after the whole copy returns, so a failed copy leaves the
        // source in place, possibly beside a partial copy.
        return copyTree(client(from), file, target, folder, name).also { client(from).delete(file.path) }
    }

    private suspend fun CoroutineScope.copyTree(
        source: CloudClient,
        file: CloudFile,
        target: CloudClient,
        folder: String,
        name: String,
    ): CloudFile {
        // Checked before each entry, so cancellation stops between files, not during one.
        ensureActive()
        val path = target.childPath(folder, name)
        if (!file.isFolder) return source.openRead(file.path).use { target.write(path, it, file.size, file.modified) }
        val children = source.list(file.path)
        // Children are listed before the target folder is made, then copied depth first; the
        // folder entry itself is returned.
        return target.createFolder(path).also { children.forEach { copyTree(source, it, target, path, it.name) } }
    }

    private fun checkTarget(from: Account, file: CloudFile, to: Account, folder: String) {
        val f = folder.replace('\\', '/').trimEnd('/')
        val p = file.path.replace('\\', '/').trimEnd('/')
        // Slashes are unified and trailing ones dropped, e.g. /a into /a/b fails while /a into /ab
        // passes; checked only when both accounts share an id.
        require(from.id != to.id || (f != p && !f.startsWith("$p/"))) { "A folder can't go into itself" }
    }

    /**
     * Rejects blank names and names holding / or \.
     */
    private fun checkName(name: String) =
        require(name.isNotBlank() && name.none { it == '/' || it == '\\' }) { "Not a valid name: $name" }
}
