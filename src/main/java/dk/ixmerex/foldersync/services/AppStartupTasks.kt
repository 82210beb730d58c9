package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.domain.models.FolderPairInfo

/** Instant sync: watches the local folders of pairs that sync on changes (InstantSyncManager on desktop). */
interface AppStartupTasks {
    /** Starts watching every enabled pair that syncs on changes. */
    fun initializeMonitoring()

    /** Watches [folderPath] (e.g. a new subfolder) for [folderPairInfo]. */
    fun startMonitoringDirectory(folderPath: String, folderPairInfo: FolderPairInfo)
}

/** The module binds the instant-sync watcher under this name: the same service as [AppStartupTasks]. */
typealias InstantSyncService = AppStartupTasks
