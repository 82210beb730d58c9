package dk.ixmerex.foldersync.files

import java.io.File

/** Local copies of files that live elsewhere, e.g. a cloud file opened with the system's program. */
interface FileUtilities {
    /** A new place for a file named [name] under the temp folder; the name is kept so the system picks its program. */
    fun tempFileFor(name: String): File
}
