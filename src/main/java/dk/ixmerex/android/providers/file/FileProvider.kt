package dk.ixmerex.android.providers.file

import java.io.File

/** The program's temp folder: temp files for downloads, backups and previews, emptied by [cleanUpTemp]. */
interface FileProvider {
    val tempDir: File

    /** A new empty file in [tempDir]. */
    fun createTempFile(prefix: String, suffix: String? = null): File

    /** Deletes everything in [tempDir]. */
    fun cleanUpTemp()
}
