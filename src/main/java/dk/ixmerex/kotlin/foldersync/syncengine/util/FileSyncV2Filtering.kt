package dk.ixmerex.kotlin.foldersync.syncengine.util

import dk.ixmerex.foldersync.database.model.v2.FilterV2
import dk.ixmerex.foldersync.enums.SyncFilterType

/** What a filter rule looks at in a file or folder; [modified] in epoch milliseconds. */
data class FilterFile(
    val name: String,
    val isFolder: Boolean,
    val size: Long,
    val modified: Long,
)

/**
 * A folder pair's filters. An entry is excluded when an exclude rule matches it, or when include rules for its
 * kind exist and none matches. Folder rules test folders, the other rules files; a path rule also excludes
 * folders. Names compare case-insensitively, `*` matching any run of characters; sizes are bytes, ages seconds.
 */
class FileSyncV2Filtering(filters: List<FilterV2>) {
    private val excludes = filters.filterNot { it.include }
    private val includes = filters.filter { it.include }

    /** [relativePath] is the entry's path below the pair's folder, `/`-separated with a leading `/`. */
    fun excludeFile(filterFile: FilterFile, relativePath: String): Boolean {
        if (excludes.any { applies(it.type, filterFile.isFolder, true) && matches(it, filterFile, relativePath) }) return true
        val own = includes.filter { applies(it.type, filterFile.isFolder, false) }
        return own.isNotEmpty() && own.none { matches(it, filterFile, relativePath) }
    }

    private fun applies(type: SyncFilterType, isFolder: Boolean, exclude: Boolean): Boolean = when (type) {
        SyncFilterType.FolderNameEquals, SyncFilterType.FolderNameContains -> isFolder
        SyncFilterType.FilePathContains -> !isFolder || exclude
        else -> !isFolder
    }

    private fun matches(filter: FilterV2, file: FilterFile, path: String): Boolean {
        val text = filter.stringValue.orEmpty()
        val ageSeconds = (System.currentTimeMillis() - file.modified) / 1000
        return when (filter.type) {
            SyncFilterType.FileNameEquals, SyncFilterType.FolderNameEquals -> pattern(text).matches(file.name)
            SyncFilterType.FileNameContains, SyncFilterType.FolderNameContains -> pattern(text).containsMatchIn(file.name)
            SyncFilterType.FilePathContains -> pattern(text).containsMatchIn(path)
            SyncFilterType.FileExtension -> pattern(text.removePrefix(".")).matches(file.name.substringAfterLast('.', ""))
            SyncFilterType.FileSizeLargerThan -> file.size > filter.longValue
            SyncFilterType.FileSizeSmallerThan -> file.size < filter.longValue
            SyncFilterType.FileOlderThan -> ageSeconds > filter.longValue
            SyncFilterType.FileNewerThan -> ageSeconds < filter.longValue
        }
    }

    private fun pattern(text: String): Regex =
        Regex(text.split('*').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
}
