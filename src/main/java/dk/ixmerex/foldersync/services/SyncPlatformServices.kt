package dk.ixmerex.foldersync.services

import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.awt.Taskbar
import java.io.File
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicBoolean

/** Shows that syncs run where the platform has a place for it. */
interface SyncServiceManager {
    fun updateSyncState(active: Boolean, percent: Int?)
}

/** Desktop: the progress on the taskbar or dock icon, where supported. */
class DefaultSyncServiceManager : SyncServiceManager {
    private val taskbar: Taskbar? by lazy {
        runCatching { Taskbar.getTaskbar().takeIf { Taskbar.isTaskbarSupported() && it.isSupported(Taskbar.Feature.PROGRESS_VALUE) } }
            .getOrNull()
    }

    override fun updateSyncState(active: Boolean, percent: Int?) {
        taskbar?.setProgressValue(if (active) (percent ?: 0).coerceIn(0, 100) else -1)
    }
}

/** Keeps the computer from going to sleep while syncs run. */
interface KeepAwakeService {
    fun acquire()

    fun release()
}

/** Desktop: runs the system's sleep inhibitor from acquire to release (macOS, Linux). */
class DefaultKeepAwakeService : KeepAwakeService {
    private var process: Process? = null

    @Synchronized
    override fun acquire() {
        if (process == null) process = startInhibitor()
    }

    @Synchronized
    override fun release() {
        process?.destroy()
        process = null
    }

    private fun startInhibitor(): Process? {
        val os = System.getProperty("os.name").lowercase()
        val command = when {
            "mac" in os -> listOf("caffeinate", "-i")
            "linux" in os -> listOf("systemd-inhibit", "--what=idle:sleep", "sleep", "infinity")
            else -> return null
        }
        return runCatching { ProcessBuilder(command).start() }
            .onFailure { AppLogger.w(logTag(this), it, "Sleep inhibitor not started") }.getOrNull()
    }
}

/** Whether the computer runs on battery, for schedules that sync only while charging. */
interface BatteryStateManager {
    fun isOnBattery(): Boolean
}

/** Desktop: read from Linux sysfs; without power supply entries the computer counts as on mains. */
class DefaultBatteryStateManager : BatteryStateManager {
    override fun isOnBattery(): Boolean {
        val supplies = File("/sys/class/power_supply").listFiles() ?: return false
        fun File.value(name: String) = runCatching { resolve(name).readText().trim() }.getOrNull()
        val mains = supplies.filter { it.value("type") == "Mains" }
        if (mains.isNotEmpty()) return mains.none { it.value("online") == "1" }
        return supplies.any { it.value("type") == "Battery" && it.value("status") == "Discharging" }
    }
}

/** The network state that cloud syncs and Wi-Fi-only schedules depend on. */
interface NetworkManager {
    fun isConnected(): Boolean

    fun isWifiConnected(): Boolean
}

/** Desktop: connected when a non-loopback interface is up with an address; any link counts as Wi-Fi. */
class DefaultNetworkManager : NetworkManager {
    override fun isConnected() = runCatching {
        NetworkInterface.networkInterfaces().anyMatch { it.isUp && !it.isLoopback && it.inetAddresses.hasMoreElements() }
    }.getOrDefault(false)

    override fun isWifiConnected() = isConnected()
}

/** Marks a database restore in progress, during which no sync may start. */
interface RestoreManager {
    fun isRestoreInProgress(): Boolean

    fun <T> runRestore(restore: () -> T): T
}

class DefaultRestoreManager : RestoreManager {
    private val inProgress = AtomicBoolean(false)

    override fun isRestoreInProgress() = inProgress.get()

    override fun <T> runRestore(restore: () -> T): T {
        inProgress.set(true)
        try {
            return restore()
        } finally {
            inProgress.set(false)
        }
    }
}

/** Android's media index; the desktop has none, so the type only exists for the module's binding. */
interface MediaScannerService

class DefaultMediaScannerService : MediaScannerService
