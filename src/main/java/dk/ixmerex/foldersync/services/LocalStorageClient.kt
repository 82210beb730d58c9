/*
 * Serves the sync engine's CloudClient operations straight from the local file system. It takes
 * plain path strings and turns each path it touches into a CloudFile through one private mapper. A
 * write copies the stream to a sibling part file, stamps its modification time and moves it over
 * the target. The target is therefore replaced only after the copy succeeded, and the part file is
 * removed whatever happens.
 */
package dk.ixmerex.foldersync.services

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.name

/** The local file system as a [CloudClient]; a file is written to a part file moved into place when complete. */
class LocalStorageClient : CloudClient {
    override fun list(folderPath: String) =
        Files.list(Path.of(folderPath)).use { entries -> entries.map { it.toCloudFile() }.toList() }

    override fun stat(path: String) = Path.of(path).takeIf { it.exists() }?.toCloudFile()

    override fun openRead(path: String) = Files.newInputStream(Path.of(path))

    override fun write(path: String, input: InputStream, size: Long, modified: Long): CloudFile {
        val target = Path.of(path)
        target.parent?.createDirectories()
        // For a target /a/b.txt the part file is /a/b.txt.tacitpart in the same folder.
        val part = target.resolveSibling(target.name + PART_SUFFIX)
        try {
            Files.copy(input, part, StandardCopyOption.REPLACE_EXISTING)
            // A modified value of zero or less keeps the time the copy got.
            if (modified > 0) Files.setLastModifiedTime(part, FileTime.fromMillis(modified))
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the part file is gone and this does nothing; after a failure
            // it removes the partial copy.
            part.deleteIfExists()
        }
        return target.toCloudFile()
    }

    override fun delete(path: String) {
        if (!File(path).deleteRecursively()) throw IOException("Could not delete $path")
    }

    override fun createFolder(path: String) = Path.of(path).createDirectories().toCloudFile()

    override fun childPath(folderPath: String, name: String) = Path.of(folderPath).resolve(name).toString()

    private fun Path.toCloudFile(): CloudFile {
        // The attributes are read once, so the folder flag, size and time come from one query.
        val attributes = Files.readAttributes(this, BasicFileAttributes::class.java)
        return CloudFile(
            fileName?.toString() ?: toString(),
            toString(),
            attributes.isDirectory,
            if (attributes.isDirectory) 0 else attributes.size(),
            attributes.lastModifiedTime().toMillis(),
        )
    }

    companion object {
        const val PART_SUFFIX = ".tacitpart"
    }
}
