/*
 * Keeps one DirectoryObserver per local folder path so that changes in watched folders can lead to
 * a sync. Folder pairs arrive in three ways: initializeMonitoring at startup,
 * startMonitoringDirectory, and ConfigureScheduling events from the EventBus, which are passed to
 * updateFolderPairMonitoring. Each route ends in startWatchingFolder. That method either creates
 * an observer for the path and starts its event loop, or adds the pair to the observer already
 * held for that path. The folderWatchers table is shared state: adding and removing lock on it,
 * observers left with no pairs are stopped and dropped, and stopService runs once the table is
 * empty.
 */
package dk.ixmerex.desktop.foldersync.autostart

import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.eventbus.AppEvent
import dk.ixmerex.foldersync.eventbus.EventBus
import dk.ixmerex.foldersync.services.AppStartupTasks
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.foldersync.sync.SyncProgressListener
import dk.ixmerex.kotlin.core.utils.logging.Logger
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Hashtable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter

class InstantSyncManager(
    private val folderPairRepository: FolderPairRepository,
    private val preferenceManager: PreferenceManager,
    private val syncManager: SyncManager,
    private val eventBus: EventBus
) : AppStartupTasks {


    /**
     * initializeMonitoring, startMonitoringDirectory and updateFolderPairMonitoring launch their
     * work here and return at once, so callers never wait for watching to begin and only see
     * failures in the log.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.IO)

    // Store folder watchers for a folder
    private val folderWatchers = Hashtable<String, DirectoryObserver>()

    init {
        // This collection lasts as long as the scope; collectLatest would cancel a previous block,
        // but each block only launches another coroutine and finishes almost at once.
        scope.launch {
            eventBus.events
                .filter { it is AppEvent.ConfigureScheduling }
                .collectLatest { event ->
                    if (event is AppEvent.ConfigureScheduling) {
                        // Events that carry no folder pair are ignored.
                        event.folderPair?.let {
                            updateFolderPairMonitoring(it.toFolderPairInfo())
                        }
                    }
                }
        }
    }

    override fun initializeMonitoring() {
        scope.launch {
            try {
                Logger.info(
                    "DesktopInstantSyncManager",
                    "initializeMonitoringAllDirectories"
                )
                // The disabled flag is checked only here; pairs later added through
                // updateFolderPairMonitoring or startMonitoringDirectory do not consult it.
                if (preferenceManager.getSyncDisabled()) {
                    Logger.info(
                        "DesktopInstantSyncManager",
                        "Scheduled sync disabled, not monitoring folders..."
                    )
                    return@launch
                }

                val syncPairs = folderPairRepository.getFolderPairs()
                    .filter {
                        // Only enabled pairs that sync on changes, have a local right side and do
                        // not sync solely toward the left folder are watched, on their right
                        // folder path. updateFolderPairMonitoring repeats this rule and must match it.
                        it.isEnabled
                                && it.syncOnChanges
                                && (it.right.type == CloudClientType.LocalStorage)
                                && it.syncDirection != SyncDirection.ToLeftFolder
                    }
                if (syncPairs.isEmpty()
                ) {
                    Logger.info(
                        "DesktopInstantSyncManager",
                        "Service not started as no instant sync was configured..."
                    )
                    return@launch
                }
                // Pairs with the same rightFolderPath end up in one observer, the first creating
                // it and the rest being added to it.
                syncPairs.forEach {
                    startWatchingFolder(it.rightFolderPath, it.toFolderPairInfo())
                }
                Logger.info(
                    "DesktopInstantSyncManager",
                    "Service started and monitoring of directories have begun..."
                )
            } catch (ex: Exception) {
                Logger.error(
                    "DesktopInstantSyncManager",
                    ex,
                    "Error in initializeMonitoringAllDirectories"
                )
            }
        }
    }


    override fun startMonitoringDirectory(folderPath: String, folderPairInfo: FolderPairInfo) {
        scope.launch {
            try {
                Logger.info(
                    "DesktopInstantSyncManager",
                    "startMonitoringDirectory: $folderPath, folderPairVersion = ${folderPairInfo.version}, folderPairId = ${folderPairInfo.id}"
                )
                // V1 pairs return before the success log, so only the first log line appears for
                // them.
                when (folderPairInfo) {
                    is FolderPairInfo.V1 -> return@launch
                    is FolderPairInfo.V2 -> {
                        // Start watching path
                        startWatchingFolder(folderPath, folderPairInfo)
                    }
                }
                Logger.info("DesktopInstantSyncManager", "Monitoring of folder started...")
            } catch (ex: Exception) {
                Logger.error("DesktopInstantSyncManager", ex, "Error in startMonitoringDirectory")
            }
        }
    }

    fun updateFolderPairMonitoring(folderPairInfo: FolderPairInfo) {
        scope.launch {
            try {
                Logger.info(
                    "DesktopInstantSyncManager",
                    "updateFolderPairMonitoring: folderPairVersion = ${folderPairInfo.version}, folderPairId = ${folderPairInfo.id}"
                )
                when (folderPairInfo) {
                    is FolderPairInfo.V1 -> return@launch
                    is FolderPairInfo.V2 -> {
                        // Remove then add if valid for sync
                        synchronized(folderWatchers) { removeMonitoredFolderPair(folderPairInfo) }
                        if (folderPairInfo.folderPair.isEnabled
                            && folderPairInfo.folderPair.syncOnChanges
                            && folderPairInfo.folderPair.right.type == CloudClientType.LocalStorage
                            && folderPairInfo.folderPair.syncDirection != SyncDirection.ToLeftFolder
                        ) {
                            // startMonitoringDirectory launches a new coroutine, so the re-add
                            // runs later and outside the lock taken above.
                            startMonitoringDirectory(
                                folderPairInfo.folderPair.rightFolderPath,
                                folderPairInfo
                            )
                        }
                    }
                }
            } catch (ex: Exception) {
                Logger.error(
                    "DesktopInstantSyncManager",
                    ex,
                    "Error in updateFolderPairMonitoring"
                )
            }
        }
    }

    /**
     * Remove folder pair from all folder watchers and stop service if no folders is left to watch
     */
    private fun removeMonitoredFolderPair(folderPairInfo: FolderPairInfo) {
        // Keys are collected and removed after the loop because removing entries while iterating
        // the map would throw ConcurrentModificationException.
        val removeFolders = mutableListOf<String>()
        folderWatchers.forEach { folderWatcher ->
            folderWatcher.value.removeFolderPair(folderPairInfo)
            if (folderWatcher.value.getFolderPairCount() == 0) {
                Logger.info(
                    "DesktopInstantSyncManager",
                    "stopMonitoringDirectory: ${folderWatcher.value.rootPath}"
                )
                removeFolders.add(folderWatcher.key)
                folderWatcher.value.stop()
            }
        }
        removeFolders.forEach {
            folderWatchers.remove(it)
        }

        // Stop manager if no more observers
        if (folderWatchers.isEmpty()) {
            // By this point the table is already empty, so stopService only logs here.
            stopService()
        }
    }

    /**
     * Stops every observer and empties the table but does not cancel the scope, so event
     * collection continues and later updates can start watching again; it takes no lock itself.
     */
    fun stopService() {
        Logger.info("DesktopInstantSyncManager", "stopService")
        folderWatchers.forEach {
            it.value.stop()
        }
        folderWatchers.clear()
    }

    /**
     * A path that is missing, is a file, or is unreadable gets no observer, and the pair is just
     * logged as not found.
     */
    private fun isWatchableDirectory(path: String) =
        Paths.get(path).let {
            Files.exists(it)
                    && Files.isDirectory(it)
                    && Files.isReadable(it)
        }

    suspend fun startWatchingFolder(
        path: String,
        folderPairInfo: FolderPairInfo.V2,
        listener: SyncProgressListener? = null
    ) {
        // Only StackOverflowError is caught here; other exceptions propagate to the caller, whose
        // launched block catches and logs them.
        try {
            synchronized(folderWatchers) {
                // The lookup and the insert happen under one lock, so two concurrent calls for the
                // same path create only one observer.
                val observer = folderWatchers[path]
                if (observer == null) {
                    if (isWatchableDirectory(path)) {
                        Logger.info("DesktopInstantSyncManager", "Start watching folder: $path")
                        val fileObserver = DirectoryObserver(
                            preferenceManager,
                            syncManager,
                            folderPairRepository,
                            this,
                            Paths.get(path),
                            folderPairInfo
                        )
                        folderWatchers[path] = fileObserver

                        // The event loop runs in GlobalScope rather than this class's scope, so
                        // its lifetime is tied to the observer's stop() and not to scope, and the
                        // returned Deferred is discarded.
                        GlobalScope.async {
                            fileObserver.observeEvents()
                        }
                    } else {
                        Logger.info(
                            "DesktopInstantSyncManager",
                            "Start watching failed: Cannot find folder: $path"
                        )
                    }
                } else {
                    Logger.info(
                        "DesktopInstantSyncManager",
                        "Added folder to existing folder watcher: $path"
                    )
                    // The new pair joins an observer that already exists for the path;
                    // removeMonitoredFolderPair later takes it back out.
                    observer.addFolderPair(folderPairInfo)
                }
            }
        } catch (ex: StackOverflowError) {
            Logger.error("DesktopInstantSyncManager", ex, "StackOverflowError when initiating monitoring of folders")
        }
    }
}
