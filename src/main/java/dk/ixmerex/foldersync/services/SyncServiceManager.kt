package dk.ixmerex.foldersync.services

import java.awt.Taskbar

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
