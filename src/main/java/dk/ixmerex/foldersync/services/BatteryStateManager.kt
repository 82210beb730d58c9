package dk.ixmerex.foldersync.services

import java.io.File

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
