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
        fileName?.toString().orEmpty(),
        attributes?.isDirectory == true,
        attributes?.size() ?: 0,
        attributes?.lastModifiedTime()?.toMillis() ?: 0,
    )
}

/** A path below a pair's folder in the form filters test: `/` separators, one leading `/`, no trailing `/`. */
fun String.toFilterPath() = "/" + replace('\\', '/').trim('/')

internal fun CloudFile.toFilterFile() = FilterFile(name, isFolder, size, modified)
