package dk.ixmerex.foldersync.services

import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.files.FileUtilities
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Browsing an account's files for the file manager, and a local copy of a file to open with the system's program. */
class FileSystemService(
    private val cloudClientFactory: CloudClientFactory,
    private val fileUtilities: FileUtilities,
) {
    /** The entries of [path] on [account]: folders first, then files, each by name. */
    suspend fun listFiles(account: Account, path: String): List<CloudFile> = withContext(Dispatchers.IO) {
        cloudClientFactory.getClient(account).list(path)
            .sortedWith(compareBy<CloudFile>({ !it.isFolder }, { it.name.lowercase() }))
    }

    /** The folder that holds [path], or null at the top. */
    fun parentPath(account: Account, path: String): String? =
        if (account.type == CloudClientType.LocalStorage) File(path).parent
        else path.trimEnd('/').substringBeforeLast('/', "").ifEmpty { if (path.trim('/').isEmpty()) null else "/" }

    /** [file] on this machine: the file itself for the local account, else a fresh download into the temp folder. */
    suspend fun localFile(account: Account, file: CloudFile): File = withContext(Dispatchers.IO) {
        if (account.type == CloudClientType.LocalStorage) return@withContext File(file.path)
        val target = fileUtilities.tempFileFor(file.name)
        cloudClientFactory.getClient(account).openRead(file.path).use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
        target
    }
}
