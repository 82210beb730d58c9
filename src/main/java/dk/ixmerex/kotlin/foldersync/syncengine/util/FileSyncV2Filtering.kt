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
class FileSyncV2Filtering(private val filters: List<FilterV2>) {
    /** [relativePath] is the entry's path below the pair's folder, `/`-separated with a leading `/`. */
    fun excludeFile(filterFile: FilterFile, relativePath: String): Boolean {
        val (includes, excludes) = filters.filter { applies(it, filterFile.isFolder) }.partition { it.include }
        return excludes.any { matches(it, filterFile, relativePath) } ||
            includes.isNotEmpty() && includes.none { matches(it, filterFile, relativePath) }
    }

    private fun applies(filter: FilterV2, isFolder: Boolean) = when (filter.type) {
        SyncFilterType.FolderNameEquals, SyncFilterType.FolderNameContains -> isFolder
        SyncFilterType.FilePathContains -> !isFolder || !filter.include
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

    private fun pattern(text: String) =
        Regex(text.split('*').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
}
