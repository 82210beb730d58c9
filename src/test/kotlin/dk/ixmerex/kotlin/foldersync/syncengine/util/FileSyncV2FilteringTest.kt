/*
 * Builds FileSyncV2Filtering from seven rules, five excludes and two extension includes, and
 * checks excludeFile on ten files and folders in a single list comparison. On failure, the
 * position in the list shows which case went wrong.
 */
package dk.ixmerex.kotlin.foldersync.syncengine.util

import dk.ixmerex.foldersync.database.model.v2.FilterV2
import dk.ixmerex.foldersync.enums.SyncFilterType
import org.junit.Assert.assertEquals
import org.junit.Test

class FileSyncV2FilteringTest {
    private val now = System.currentTimeMillis()
    /**
     * The modified time is now minus the age, so ageSeconds = 7200 is older than the 3600 of the
     * FileOlderThan rule.
     */
    private fun file(name: String, size: Long = 10, ageSeconds: Long = 0) = FilterFile(name, false, size, now - ageSeconds * 1000)
    private fun folder(name: String) = FilterFile(name, true, 0, now)
    private fun rule(type: SyncFilterType, text: String? = null, value: Long = 0, include: Boolean = false) =
        FilterV2(type = type, stringValue = text, longValue = value, include = include)

    @Test
    fun excludeRulesIncludeRulesAndKinds() {
        val f = FileSyncV2Filtering(
            listOf(
                rule(SyncFilterType.FileNameEquals, "*.BAK"),
                rule(SyncFilterType.FilePathContains, "/tmp/"),
                rule(SyncFilterType.FileSizeLargerThan, value = 100),
                rule(SyncFilterType.FileOlderThan, value = 3600),
                rule(SyncFilterType.FolderNameContains, "cache"),
                rule(SyncFilterType.FileExtension, "txt", include = true),
                rule(SyncFilterType.FileExtension, ".md", include = true),
            ),
        )
        val cases = listOf(
            f.excludeFile(file("a.txt"), "/a.txt"),
            f.excludeFile(file("b.md"), "/x/b.md"),
            f.excludeFile(file("c.jpg"), "/c.jpg"),
            f.excludeFile(file("old.txt.bak"), "/old.txt.bak"),
            f.excludeFile(file("t.txt"), "/a/tmp/t.txt"),
            f.excludeFile(file("big.txt", size = 101), "/big.txt"),
            f.excludeFile(file("aged.txt", ageSeconds = 7200), "/aged.txt"),
            f.excludeFile(folder("MyCache"), "/MyCache"),
            f.excludeFile(folder("tmp"), "/tmp"),
            f.excludeFile(folder("docs"), "/docs"),
        )
        // c.jpg fails to match either include, so it is excluded. "txt" and ".md" both match, so a
        // leading dot is ignored. *.BAK matches old.txt.bak regardless of case, and "cache"
        // matches MyCache the same way. The docs folder stays despite the include rules, and /tmp
        // lacks "/tmp/".
        assertEquals(listOf(false, false, true, true, true, true, true, true, false, false), cases)
    }
}
