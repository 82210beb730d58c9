package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.kotlin.util.logging.AppLogger
import java.io.File
import java.io.FileWriter

/** Keeps the program's log file and how much goes into it (debug lines only with verbose logging). */
interface LoggingManager {
    val logFile: File

    /** Stores the "verbose logging" choice and applies it at once. */
    fun setVerboseLogging(enabled: Boolean)
}

/**
 * [LoggingManager] of the desktop app: every [AppLogger] line is appended to `logs/foldersync.log`
 * under [dataPath] (the previous file is kept as `.1` once it passes 5 MB). Debug lines are written
 * when the preference asks for them or [alwaysVerbose] is set.
 */
class DesktopLoggingManager(
    dataPath: File,
    private val preferenceManager: PreferenceManager,
    private val alwaysVerbose: Boolean,
) : LoggingManager {

    override val logFile: File = File(File(dataPath, "logs"), "foldersync.log")

    private val writer: FileWriter

    init {
        logFile.parentFile.mkdirs()
        if (logFile.length() > MAX_SIZE) logFile.renameTo(File(logFile.path + ".1"))
        writer = FileWriter(logFile, true)
        AppLogger.verbose = alwaysVerbose || preferenceManager.getLoggingEnabled()
        AppLogger.sinks.add { line ->
            synchronized(writer) {
                writer.write(line)
                writer.write(System.lineSeparator())
                writer.flush()
            }
        }
    }

    override fun setVerboseLogging(enabled: Boolean) {
        preferenceManager.setLoggingEnabled(enabled)
        AppLogger.verbose = alwaysVerbose || enabled
    }

    private companion object {
        const val MAX_SIZE = 5L * 1024 * 1024
    }
}
