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

/**
 * The file manager's operations — copy, move, rename, delete, new folder — on any account, between accounts through
 * their clients. Work runs in this service's scope, so [shutdown] stops what is still pending.
 */
class FileOperationsService(private val cloudClientFactory: CloudClientFactory) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Copies [file] (a folder with its contents) from [from] into [targetFolder] on [to]; returns the copy. */
    suspend fun copy(from: Account, file: CloudFile, to: Account, targetFolder: String): CloudFile = run {
        require(from.id != to.id || !inside(targetFolder, file.path)) { "A folder can't be copied into itself" }
        copyTree(cloudClientFactory.getClient(from), file, cloudClientFactory.getClient(to), targetFolder)
    }

    /** Moves [file] into [targetFolder] on [to]: renamed in place on the local account, else copied then deleted. */
    suspend fun move(from: Account, file: CloudFile, to: Account, targetFolder: String): CloudFile = run {
        require(from.id != to.id || !inside(targetFolder, file.path)) { "A folder can't be moved into itself" }
        val target = cloudClientFactory.getClient(to)
        if (from.id == to.id && from.type == CloudClientType.LocalStorage) {
            moveLocal(file, target.childPath(targetFolder, file.name), target)
        } else {
            copyTree(cloudClientFactory.getClient(from), file, target, targetFolder)
                .also { cloudClientFactory.getClient(from).delete(file.path) }
        }
    }

    /** Gives [file] the name [newName] in its folder. */
    suspend fun rename(account: Account, file: CloudFile, newName: String): CloudFile = run {
        checkName(newName)
        val client = cloudClientFactory.getClient(account)
        val folder = file.path.removeSuffix(file.name).trimEnd('/', '\\').ifEmpty { "/" }
        if (account.type == CloudClientType.LocalStorage) {
            moveLocal(file, client.childPath(folder, newName), client)
        } else {
            copyTree(client, file, client, folder, newName).also { client.delete(file.path) }
        }
    }

    suspend fun delete(account: Account, file: CloudFile) = run {
        cloudClientFactory.getClient(account).delete(file.path)
    }

    suspend fun createFolder(account: Account, parentPath: String, name: String): CloudFile = run {
        checkName(name)
        val client = cloudClientFactory.getClient(account)
        client.createFolder(client.childPath(parentPath, name))
    }

    /** Stops pending operations; later calls fail. */
    fun shutdown() {
        AppLogger.i(logTag(this), "Stopping file operations")
        scope.cancel()
    }

    private suspend fun <T> run(block: suspend CoroutineScope.() -> T): T = scope.async(block = block).await()

    private suspend fun CoroutineScope.copyTree(
        source: CloudClient,
        file: CloudFile,
        target: CloudClient,
        targetFolder: String,
        name: String = file.name,
    ): CloudFile {
        ensureActive()
        val path = target.childPath(targetFolder, name)
        if (!file.isFolder) {
            return source.openRead(file.path).use { target.write(path, it, file.size, file.modified) }
        }
        val children = source.list(file.path)
        val folder = target.createFolder(path)
        children.forEach { copyTree(source, it, target, path) }
        return folder
    }

    private fun moveLocal(file: CloudFile, path: String, client: CloudClient): CloudFile {
        val dest = File(path)
        if (dest.exists() || !File(file.path).renameTo(dest)) error("Can't move ${file.path} to $path")
        return client.stat(path) ?: error("$path is missing after the move")
    }

    private fun inside(folder: String, path: String): Boolean {
        val f = folder.replace('\\', '/').trimEnd('/')
        val p = path.replace('\\', '/').trimEnd('/')
        return f == p || f.startsWith("$p/")
    }

    private fun checkName(name: String) =
        require(name.isNotBlank() && name.none { it == '/' || it == '\\' }) { "Not a valid name: $name" }
}
