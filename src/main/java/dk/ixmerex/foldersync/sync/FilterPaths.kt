package dk.ixmerex.foldersync.sync

import dk.ixmerex.foldersync.services.CloudFile
import dk.ixmerex.kotlin.foldersync.syncengine.util.FilterFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/** This local file or folder as the filters see it; a path that no longer exists has size and time 0. */
fun Path.toFilterFile(): FilterFile {
    val attributes = runCatching { Files.readAttributes(this, BasicFileAttributes::class.java) }.getOrNull()
    return FilterFile(
        name = fileName?.toString().orEmpty(),
        isFolder = attributes?.isDirectory ?: Files.isDirectory(this),
        size = attributes?.size() ?: 0,
        modified = attributes?.lastModifiedTime()?.toMillis() ?: 0,
    )
}

/** A path below a pair's folder in the form filters test: `/` separators, one leading `/`, no trailing `/`. */
fun String.toFilterPath(): String = "/" + replace('\\', '/').trim('/')

internal fun CloudFile.toFilterFile(): FilterFile = FilterFile(name, isFolder, size, modified)
