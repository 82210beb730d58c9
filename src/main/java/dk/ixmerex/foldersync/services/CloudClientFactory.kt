package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.database.model.Account
import java.io.InputStream

/** One entry of an account; [path] is the client's full path, [modified] in epoch milliseconds. */
data class CloudFile(
    val name: String,
    val path: String,
    val isFolder: Boolean,
    val size: Long,
    val modified: Long,
)

/** File access on one account, alike for every account type; paths are the account's own, built by [childPath]. */
interface CloudClient {
    fun list(folderPath: String): List<CloudFile>

    /** The entry at [path], or null when nothing is there. */
    fun stat(path: String): CloudFile?

    fun openRead(path: String): InputStream

    /** Replaces [path], creating parents; sets time [modified] where possible. */
    fun write(path: String, input: InputStream, size: Long, modified: Long): CloudFile

    /** Deletes the file or folder at [path]; nothing there is no error. */
    fun delete(path: String)

    fun createFolder(path: String): CloudFile

    fun childPath(folderPath: String, name: String): String
}

/** Gives an account's [CloudClient]. */
interface CloudClientFactory {
    fun getClient(account: Account): CloudClient
}
