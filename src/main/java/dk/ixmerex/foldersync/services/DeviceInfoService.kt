package dk.ixmerex.foldersync.services

import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.net.InetAddress

/** The machine the program runs on, as the About screen and logs show it. */
data class DeviceInfo(
    val osName: String,
    val osVersion: String,
    val deviceName: String,
)

/** Reads [DeviceInfo] once at start ([init]) and keeps it for whoever shows it. */
class DeviceInfoService {
    var deviceInfo: DeviceInfo? = null
        private set

    fun init() {
        val host = System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME")
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
        deviceInfo = DeviceInfo(
            osName = System.getProperty("os.name").orEmpty(),
            osVersion = System.getProperty("os.version").orEmpty(),
            deviceName = host ?: "Unknown",
        ).also { AppLogger.i(logTag(this), "Running on $it") }
    }
}
