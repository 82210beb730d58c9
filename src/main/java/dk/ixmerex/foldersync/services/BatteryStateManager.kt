package dk.ixmerex.foldersync.services

import java.io.File

/** Whether the computer runs on battery, for schedules that sync only while charging. */
interface BatteryStateManager {
    fun isOnBattery(): Boolean
}

/**
 * Desktop: on Linux, on battery when no mains supply is online (or, without a mains entry, a battery discharges),
 * read from sysfs; a computer that reports no power supplies counts as on mains.
 */
class DefaultBatteryStateManager : BatteryStateManager {
    override fun isOnBattery(): Boolean {
        val supplies = File("/sys/class/power_supply").listFiles() ?: return false
        fun File.value(name: String) = runCatching { resolve(name).readText().trim() }.getOrNull()
        val mains = supplies.filter { it.value("type") == "Mains" }
        if (mains.isNotEmpty()) return mains.none { it.value("online") == "1" }
        return supplies.any { it.value("type") == "Battery" && it.value("status") == "Discharging" }
    }
}
