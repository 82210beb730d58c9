package dk.ixmerex.foldersync.services

import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag

/** Keeps the computer from going to sleep while syncs run. */
interface KeepAwakeService {
    /** Holds the computer awake until as many [release] calls have come. */
    fun acquire()

    fun release()
}

/**
 * Desktop: while held, runs the system's sleep inhibitor (`caffeinate` on macOS, `systemd-inhibit` on Linux) and
 * stops it on the last release. Elsewhere, or when the tool is missing, the computer may sleep (logged).
 */
class DefaultKeepAwakeService : KeepAwakeService {
    private var holders = 0
    private var process: Process? = null

    @Synchronized
    override fun acquire() {
        if (holders++ == 0) process = startInhibitor()
    }

    @Synchronized
    override fun release() {
        if (holders == 0) return
        if (--holders == 0) {
            process?.destroy()
            process = null
        }
    }

    private fun startInhibitor(): Process? {
        val os = System.getProperty("os.name").lowercase()
        val command = when {
            "mac" in os -> listOf("caffeinate", "-i")
            "linux" in os -> listOf(
                "systemd-inhibit", "--what=idle:sleep", "--who=FolderSync", "--why=Syncing", "sleep", "infinity",
            )
            else -> null
        }
        if (command == null) {
            AppLogger.i(logTag(this), "No sleep inhibitor on $os")
            return null
        }
        return runCatching {
            ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        }.onFailure { AppLogger.w(logTag(this), it, "Sleep inhibitor not started") }.getOrNull()
    }
}
