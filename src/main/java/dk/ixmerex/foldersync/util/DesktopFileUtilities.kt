package dk.ixmerex.foldersync.util

import dk.ixmerex.foldersync.files.FileUtilities
import java.io.File
import java.nio.file.Files

/** [FileUtilities] in [tempDir], which the file provider empties when the program closes. */
class DesktopFileUtilities(private val tempDir: File) : FileUtilities {
    override fun tempFileFor(name: String): File {
        tempDir.mkdirs()
        return File(Files.createTempDirectory(tempDir.toPath(), "open").toFile(), name)
    }
}
