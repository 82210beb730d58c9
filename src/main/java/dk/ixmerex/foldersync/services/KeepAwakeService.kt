package dk.ixmerex.foldersync.services

import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag

/** Keeps the computer from going to sleep while syncs run. */
interface KeepAwakeService {
    fun acquire()

    fun release()
}

/** Desktop: runs the system's sleep inhibitor while held (macOS, Linux); elsewhere the computer may sleep. */
class DefaultKeepAwakeService : KeepAwakeService {
    private var holders = 0
    private var process: Process? = null

    @Synchronized
    override fun acquire() {
        if (holders++ == 0) process = startInhibitor()
    }

    @Synchronized
    override fun release() {
        if (holders > 0 && --holders == 0) {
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
            else -> return null
        }
        return runCatching {
            ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        }.onFailure { AppLogger.w(logTag(this), it, "Sleep inhibitor not started") }.getOrNull()
    }
}
