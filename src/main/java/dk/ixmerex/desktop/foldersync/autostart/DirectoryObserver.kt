/*
 * Watches one local directory tree and decides, for each file event, whether to start a sync for
 * each folder pair registered on it. watchDirectory supplies a channel of events. observeEvents
 * drains it, drops UNKNOWN events and passes the rest to handleEvent. For each stored identifier,
 * handleEvent rereads the folder pair, runs a chain of skip checks, then either starts a sync or
 * marks the pair pending and hands over its enabled schedules. addFolderPair and removeFolderPair
 * edit the shared identifier list, and stop closes the channel, which ends observeEvents.
 */
package dk.ixmerex.desktop.foldersync.autostart

import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.v2.defaultFolderPairSchedule
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository
import dk.ixmerex.foldersync.domain.models.FolderPairIdentifier
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.SyncAllowCheck
import dk.ixmerex.foldersync.domain.models.toFolderPairIdentifier
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.extensions.normalizeSeparators
import dk.ixmerex.foldersync.services.AppStartupTasks
import dk.ixmerex.foldersync.services.LocalStorageClient
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.foldersync.sync.toFilterFile
import dk.ixmerex.foldersync.sync.toFilterPath
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.watcher.FileEvent
import dk.ixmerex.kotlin.util.watcher.watchDirectory
import dk.ixmerex.kotlin.foldersync.syncengine.util.FileSyncV2Filtering
import kotlinx.coroutines.channels.consumeEach
import java.io.File
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.io.path.pathString

class DirectoryObserver constructor(
    private val preferenceManager: PreferenceManager,
    private val syncManager: SyncManager,
    private val folderPairRepository: FolderPairRepository,
    private val monitorService: AppStartupTasks,
    path: Path,
    info: FolderPairInfo.V2
) {
    /**
     * Holds only identifiers; the full folder pair is reloaded on every event, so setting changes
     * apply without re-registering. addFolderPair keeps entries unique.
     */
    private val identifiers: MutableList<FolderPairIdentifier> = mutableListOf()

    val rootPath = path.pathString

    private val rootFile = File(rootPath)

    /**
     * Properties and init blocks run in declaration order, so the constructor's pair is registered
     * before eventChannel starts watching.
     */
    init {
        addFolderPair(info)
    }

    /**
     * Created at construction. It is consumed by observeEvents and closed by stop.
     */
    private val eventChannel = watchDirectory(rootFile)

    private fun handleEvent(event: FileEvent) {
        try {
            // The global disable flag is checked before anything else, so no folder pair is
            // examined while it is set.
            if (preferenceManager.getSyncDisabled()) return
            val path = Path.of(event.file.path)
            val parent = path.parent
            val fileName = path.fileName?.name
            // A path with no file name, or a name ending in LocalStorageClient.PART_SUFFIX, is
            // dropped for every folder pair.
            if (fileName.isNullOrEmpty() || fileName.endsWith(LocalStorageClient.PART_SUFFIX)) {
                return
            }
            for (folderPairIdentifier in identifiers) {
                // A pair deleted from the repository since registration is logged and skipped, but
                // its identifier stays in the list.
                val requestedFolderPairInfo = folderPairRepository
                    .getFolderPair(folderPairIdentifier.id)
                    ?.toFolderPairInfo()
                if (requestedFolderPairInfo == null) {
                    AppLogger.debug(
                        "DirectoryObserver",
                        "FolderPair with version ${folderPairIdentifier.version} and id ${folderPairIdentifier.id} not found, ignoring..."
                    )
                    continue
                }

                if (syncManager.isQueued(requestedFolderPairInfo)) {
                    AppLogger.debug(
                        "DirectoryObserver",
                        "FolderPair '${requestedFolderPairInfo.name}' sync is currently in queue with normal state, ignoring..."
                    )
                    continue
                }

                // Wait for the configured instant sync delay
                Thread.sleep(preferenceManager.instantSyncDelay * 1000L)

                // The sleep above blocks the thread for instantSyncDelay seconds, for example 5
                // gives 5000 ms. It repeats for each pair that gets past the queue check, before
                // instant sync is even checked.
                val folderPair = requestedFolderPairInfo.folderPair

                if (!folderPair.isInstantSyncEnabled()) {
                    // Folderpair not set to sync changes instantly
                    AppLogger.debug(
                        "DirectoryObserver",
                        "FolderPair '${folderPair.name}' has not enabled instant sync, ignoring..."
                    )
                    continue
                }

                if (!folderPair.syncsDeletions() && (event.type === FileEvent.EventType.DELETED)) {
                    // Folderpair settings are not set to sync deletions,
                    // and the event is deletion, so ignore
                    AppLogger.debug(
                        "DirectoryObserver",
                        "FolderPair '${folderPair.name}' is set to not sync deletions, ignoring..."
                    )
                    continue
                }

                // This is a plain text prefix test of the event path against the pair's localPath.
                if (!path.toString().startsWith(folderPair.localPath)) {
                    // Not located in localpath
                    AppLogger.debug(
                        "DirectoryObserver",
                        "File is not child of folderPair folder, ignoring..."
                    )
                    continue
                }
                // The path is made relative to rootPath, not localPath. For example, root /data
                // and file /data/docs/a.txt give /docs/a.txt before toFilterPath and separator
                // normalisation.
                val relativePath =
                    normalizeSeparators(
                        path.toString().removePrefix(rootPath).toFilterPath()
                    )

                // Check if excluded
                val fileSyncFiltering =
                    FileSyncV2Filtering(folderPairRepository.getFilters(requestedFolderPairInfo.id))
                // Filters are read fresh from the repository for this pair on every event.
                if (fileSyncFiltering.excludeFile(path.toFilterFile(), relativePath)) {
                    AppLogger.debug(
                        "DirectoryObserver",
                        "File is excluded for this folderPair, ignoring..."
                    )
                    continue
                }

                // The parent folder is also checked, so a file that passes its own filters is
                // still skipped when its containing folder is excluded.
                if (parent != null) {
                    // Check if folder is excluded
                    val parentRelativePath =
                        normalizeSeparators(
                            parent.toString().removePrefix(rootPath).toFilterPath()
                        )
                    if (fileSyncFiltering.excludeFile(
                            parent.toFilterFile(),
                            parentRelativePath
                        )
                    ) {
                        AppLogger.debug(
                            "DirectoryObserver",
                            "Folder is excluded for this folderPair, ignoring..."
                        )
                        continue
                    }
                }

                // isDirectory reads the disk after the delay. A new folder that passed the filters
                // is handed to monitorService so its contents are watched, before the sync
                // decision below.
                if (path.isDirectory() && event.type === FileEvent.EventType.CREATED) {
                    // Created folder is not excluded, add it to the monitored directories
                    monitorService.startMonitoringDirectory(event.file.absolutePath, requestedFolderPairInfo)
                    AppLogger.debug(
                        "DirectoryObserver",
                        "Adding subfolder to monitoring list..."
                    )
                }

                // A missing schedule id, or an id with no stored schedule, both fall back to
                // defaultFolderPairSchedule.
                val scheduleId = requestedFolderPairInfo.folderPair.scheduleId()

                // Get schedule
                val schedule = (if (scheduleId != null) {
                    folderPairRepository.getSchedule(scheduleId)
                        ?: defaultFolderPairSchedule(requestedFolderPairInfo.folderPair)
                } else {
                    defaultFolderPairSchedule(requestedFolderPairInfo.folderPair)
                })

                // A sync starts at once only if the pair is neither running nor paused and
                // checkSyncAllowed returns Allowed. Any other result goes to the pending branch.
                if (!syncManager.isRunning(requestedFolderPairInfo) &&
                    !syncManager.isPaused(requestedFolderPairInfo) &&
                    syncManager.checkSyncAllowed(schedule, true) == SyncAllowCheck.Allowed
                ) {
                    syncManager.startSync(folderPair, null, schedule)
                } else {
                    AppLogger.debug(
                        "DirectoryObserver",
                        "Syncing not currently allowed, set flag to sync later..."
                    )
                    // The pending flag is stored through upsertFolderPair, so it is kept in the
                    // repository, not only on this object.
                    folderPair.setPendingSync(true)
                    folderPairRepository.upsertFolderPair(folderPair)

                    // Pass the folder pair's enabled schedules
                    val schedules = folderPairRepository.getSchedules(folderPair.id()).filter { it.isEnabled() }
                    syncManager.startSyncWithSchedules(folderPair, schedules)
                }
            }
        } catch (ex: Exception) {
            // An exception stops the remaining pairs for this event. It is logged, not rethrown,
            // so observeEvents keeps consuming later events.
            AppLogger.error("DirectoryObserver", ex, "Error executing handleEvent")
        }
    }

    /**
     * Identifier equality decides duplicates. Returns true only when the identifier was newly
     * added.
     */
    fun addFolderPair(folderPairInfo: FolderPairInfo): Boolean {
        val currentIdentifier = folderPairInfo.toFolderPairIdentifier()
        if (!identifiers.contains(currentIdentifier)) {
            identifiers.add(currentIdentifier)
            return true
        }
        return false
    }

    fun removeFolderPair(folderPairInfo: FolderPairInfo): Boolean {
        // Returns false when no matching identifier was registered.
        return identifiers.remove(folderPairInfo.toFolderPairIdentifier())
    }

    fun getFolderPairCount(): Int {
        // Counts distinct registered identifiers.
        return identifiers.size
    }

    fun stop() {
        // Closing the channel lets consumeEach in observeEvents finish.
        eventChannel.close()
    }

    suspend fun observeEvents() {
        // consumeEach suspends until the channel closes. handleEvent runs inline and blocks, so
        // events are handled one at a time and each delay holds back later events.
        eventChannel.consumeEach { event ->
            if (event.type !== FileEvent.EventType.UNKNOWN) {
                AppLogger.debug(
                    "DirectoryObserver",
                    "Detected event type " + event.type + ", fileName=" + event.file.name
                )
                handleEvent(event)
            }

        }
    }
}
