package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.database.model.Account
import java.io.InputStream

/** One file or folder of an account; [path] is the client's full path of it, [modified] in epoch milliseconds. */
data class CloudFile(
    val name: String,
    val path: String,
    val isFolder: Boolean,
    val size: Long,
    val modified: Long,
)

/**
 * File access on one account, the same for every account type, so the sync engine and the file screens need not
 * know where files live. Paths are the account's own: absolute paths on the local file system, `/`-rooted on a
 * cloud account; [childPath] builds them. Failures throw (IOException or the client's own).
 */
interface CloudClient {
    /** The entries directly inside the folder [folderPath]. */
    fun list(folderPath: String): List<CloudFile>

    /** The entry at [path], or null when nothing is there. */
    fun stat(path: String): CloudFile?

    fun openRead(path: String): InputStream

    /**
     * Writes [size] bytes of [input] to [path], replacing a file there and creating missing parent folders; the
     * file's modification time becomes [modified] where the storage allows. Returns the entry as written.
     */
    fun write(path: String, input: InputStream, size: Long, modified: Long): CloudFile

    /** Deletes the file or folder (with its contents) at [path]; nothing there is no error. */
    fun delete(path: String)

    /** Creates the folder [path] and missing parents; returns it. */
    fun createFolder(path: String): CloudFile

    /** The path of [name] inside the folder [folderPath]. */
    fun childPath(folderPath: String, name: String): String
}

/** Gives the [CloudClient] for an account, by its type. */
interface CloudClientFactory {
    fun getClient(account: Account): CloudClient
}
