/*
 * Builds the engine's view of a folder pair of either generation and works out what a sync would
 * do. `setup` gathers a pair's clients, roots, direction, filters and subfolder switch. `analyze`
 * lists both sides into maps keyed by relative path, loads the state stored by the last sync and
 * compares entry by entry into a `SyncPlan`. `saveState` writes that state back. v1 pairs, rules,
 * schedules and state are converted to their v2 forms on the way in and back on the way out, so
 * `analyze` handles one shape; side 0 is always the local folder of a v1 pair.
 */
package dk.ixmerex.foldersync.sync

import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.database.model.Account
import dk.ixmerex.foldersync.database.model.Schedule
import dk.ixmerex.foldersync.database.model.SyncedFile
import dk.ixmerex.foldersync.database.model.v2.FilterV2
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2
import dk.ixmerex.foldersync.database.model.v2.SyncedFileV2
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.SyncRuleRepository
import dk.ixmerex.foldersync.database.repo.SyncedFilesRepo
import dk.ixmerex.foldersync.database.repo.v2.SyncStateRepo
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.enums.SyncType
import dk.ixmerex.foldersync.services.CloudClientFactory
import dk.ixmerex.foldersync.services.CloudFile
import dk.ixmerex.foldersync.services.LocalStorageClient
import dk.ixmerex.kotlin.foldersync.syncengine.util.FileSyncV2Filtering
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.abs
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository as FolderPairRepositoryV2

/** A folder pair as the engine handles it, by side (0 left, 1 right); a v1 pair has its local folder left. */
internal class SyncSetup(
    val info: FolderPairInfo,
    accounts: List<Account>,
    val roots: List<String>,
    val direction: SyncDirection,
    val syncDeletions: Boolean,
    val subFolders: Boolean,
    filters: List<FilterV2>,
    factory: CloudClientFactory,
) {
    /**
     * One client per account, in side order, so `clients[i]` pairs with `roots[i]`.
     */
    val clients = accounts.map(factory::getClient)
    /**
     * True when either side uses an account other than local storage.
     */
    val needsNetwork = accounts.any { it.type != CloudClientType.LocalStorage }
    val filtering = FileSyncV2Filtering(filters)
}

/** Both sides as listed (by relative path), the state of the last sync, and what a sync would do. */
internal class SyncPlan(
    val sides: List<Map<String, CloudFile>>,
    val state: Map<String, SyncedFileV2>,
    val actions: List<SyncAction>,
    val filesChecked: Int,
)

/** The one sync core of both pair generations, shared by the sync engine and the analyze task. */
internal class SyncCore(
    private val accountRepository: AccountRepository,
    private val folderPairRepository: FolderPairRepository,
    private val syncRuleRepository: SyncRuleRepository,
    private val syncedFilesRepo: SyncedFilesRepo,
    private val folderPairRepositoryV2: FolderPairRepositoryV2,
    private val syncStateRepo: SyncStateRepo,
    private val cloudClientFactory: CloudClientFactory,
) {
    /**
     * Rereads the pair by id from its generation's repository, giving null when it no longer
     * exists.
     */
    fun reload(info: FolderPairInfo) = when (info) {
        is FolderPairInfo.V1 -> folderPairRepository.getFolderPair(info.id)?.toFolderPairInfo()
        is FolderPairInfo.V2 -> folderPairRepositoryV2.getFolderPair(info.id)?.toFolderPairInfo()
    }

    /**
     * All v1 pairs first, then all v2 pairs.
     */
    fun allPairs() =
        folderPairRepository.getFolderPairs().map { it.toFolderPairInfo() } +
            folderPairRepositoryV2.getFolderPairs().map { it.toFolderPairInfo() }

    /**
     * v1 schedules are converted with `toV2` so callers see a single type.
     */
    fun schedules(info: FolderPairInfo): List<ScheduleV2> = when (info) {
        is FolderPairInfo.V1 -> folderPairRepository.getSchedules(info.id).map { it.toV2() }
        is FolderPairInfo.V2 -> folderPairRepositoryV2.getSchedules(info.id)
    }

    fun setup(info: FolderPairInfo) = when (info) {
        is FolderPairInfo.V1 -> {
            val pair = info.folderPair
            // A v1 pair without an account throws, and the analyze task turns that into an error
            // result.
            val account = pair.account ?: throw IOException("Folder pair '${pair.name}' has no account")
            // The local folder is side 0 and the remote folder side 1, so "to remote" means toward
            // the right.
            val direction = when (pair.syncType) {
                SyncType.ToRemoteFolder -> SyncDirection.ToRightFolder
                SyncType.ToLocalFolder -> SyncDirection.ToLeftFolder
                SyncType.TwoWay -> SyncDirection.TwoWay
            }
            // v1 sync rules are copied field by field into `FilterV2`, so one filter engine serves
            // both generations.
            val rules = syncRuleRepository.getSyncRules(pair.id)
                .map { FilterV2(type = it.type, stringValue = it.stringValue, longValue = it.longValue, include = it.include) }
            SyncSetup(
                info, listOf(accountRepository.getLocalAccount(), account), listOf(pair.localFolder, pair.remoteFolder),
                direction, pair.syncDeletions, pair.syncSubFolders, rules, cloudClientFactory,
            )
        }
        is FolderPairInfo.V2 -> with(info.folderPair) {
            // v2 pairs always include subfolders.
            SyncSetup(
                info, listOf(left, right), listOf(leftFolderPath, rightFolderPath), syncDirection, syncDeletions, true,
                folderPairRepositoryV2.getFilters(id), cloudClientFactory,
            )
        }
    }

    private fun loadState(info: FolderPairInfo): List<SyncedFileV2> = when (info) {
        is FolderPairInfo.V1 -> syncedFilesRepo.getSyncedFiles(info.id).map {
            // Local fields become left and remote fields become right, matching the side order
            // from `setup`.
            SyncedFileV2(it.id, it.folderPairId, it.path, it.isFolder, it.localModified, it.localSize, it.remoteModified, it.remoteSize)
        }
        is FolderPairInfo.V2 -> syncStateRepo.getSyncedFiles(info.id)
    }

    /** Makes [files] the stored state of [info] (in the caller's transaction). */
    fun saveState(info: FolderPairInfo, files: List<SyncedFileV2>) = when (info) {
        is FolderPairInfo.V1 -> {
            // All rows are deleted before each entry is inserted, so the stored state holds
            // exactly `files`. Ids are reset to 0 so the inserts create fresh rows.
            syncedFilesRepo.deleteSyncedFiles(info.id)
            files.forEach {
                syncedFilesRepo.upsertSyncedFile(
                    SyncedFile(0, info.id, it.path, it.isFolder, it.leftModified, it.leftSize, it.rightModified, it.rightSize),
                )
            }
        }
        is FolderPairInfo.V2 -> {
            syncStateRepo.deleteSyncedFiles(info.id)
            files.forEach { syncStateRepo.upsertSyncedFile(it.copy(id = 0)) }
        }
    }

    /**
     * Per entry: changes flow in the pair's direction (the newer side wins); an entry gone from one side since the
     * last sync is deleted on the other only with deletions on and unchanged there, else copied back.
     */
    fun analyze(setup: SyncSetup, cancelled: () -> Boolean): SyncPlan {
        // Left is scanned first, then right. A cancellation during either scan aborts the whole
        // analysis.
        val sides = (0..1).map { scan(setup, it, cancelled) }
        val state = loadState(setup.info).associateBy { it.path }
        // `flowsTo[i]` says whether changes may be written to side i. For example, ToRightFolder
        // gives [false, true] and TwoWay gives [true, true].
        val flowsTo = listOf(setup.direction != SyncDirection.ToRightFolder, setup.direction != SyncDirection.ToLeftFolder)
        val actions = mutableListOf<SyncAction>()
        // Folders planned for deletion. Because `paths` is sorted, a folder comes before
        // everything below it, so its contents can be skipped.
        val deletedFolders = mutableListOf<String>()
        // An entry with no stored state always counts as changed. A folder with state never does.
        // A file counts as changed when its (modified, size) differs from that side's stored pair.
        fun changed(file: CloudFile, s: SyncedFileV2?, side: Int) = s == null || !file.isFolder &&
            file.modified to file.size != if (side == 0) s.leftModified to s.leftSize else s.rightModified to s.rightSize
        // Action index is kind × 2 + target side, following the enum order. For example, a copy to
        // the left is 1×2+0 = CopyToLeft, and a delete on the right is 2×2+1 = DeleteRight.
        // Folders carry size 0.
        fun add(to: Int, path: String, file: CloudFile, delete: Boolean = false) {
            val kind = if (delete) 2 else if (file.isFolder) 0 else 1
            actions += SyncAction(SyncActionType.entries[kind * 2 + to], path, if (file.isFolder) 0 else file.size)
        }
        // Union of both sides' paths, sorted.
        val paths = sides.flatMap { it.keys }.toSortedSet()
        for (path in paths) {
            if (deletedFolders.any { path.startsWith("$it/") }) continue
            val (l, r) = sides.map { it[path] }
            val s = state[path]
            // Present on both sides.
            if (l != null && r != null) {
                // A folder on either side (including a folder facing a file) gets no action here.
                if (l.isFolder || r.isFolder) continue
                val changedLeft = changed(l, s, 0)
                val changedRight = changed(r, s, 1)
                val to = when {
                    // With no stored state, files of equal size whose times differ by less than
                    // 2000 ms count as identical. For example, 1500 ms apart gives no action.
                    s == null && l.size == r.size && abs(l.modified - r.modified) < 2000 -> null // the same (FAT keeps 2 s)
                    // When both sides changed, the file goes right if the right side may receive
                    // and either the left may not or the left is at least as new. For example, in
                    // TwoWay with l at 5000 and r at 3000, the result is 1.
                    changedLeft && changedRight -> if (flowsTo[1] && (!flowsTo[0] || l.modified >= r.modified)) 1 else 0
                    changedLeft -> 1
                    changedRight -> 0
                    else -> null
                }
                // The source is the opposite side. A target that the direction forbids drops the
                // action.
                if (to != null && flowsTo[to]) add(to, path, if (to == 1) l else r)
                continue
            }
            // Present on one side only.
            val side = if (l != null) 0 else 1
            val file = l ?: r!!
            // A folder counts as unchanged only if no entry below it on the same side changed
            // since the last sync.
            val unchanged = !changed(file, s, side) &&
                (!file.isFolder || sides[side].none { (p, f) -> p.startsWith("$path/") && changed(f, state[p], side) })
            // Something that was synced before and is now gone from the other side is deleted,
            // provided deletions are on, this side may receive changes, and it is unchanged.
            // Otherwise, including new entries, it is copied across if the direction allows.
            if (s != null && setup.syncDeletions && flowsTo[side] && unchanged) {
                add(side, path, file, delete = true)
                if (file.isFolder) deletedFolders += path
            } else if (flowsTo[1 - side]) {
                add(1 - side, path, file)
            }
        }
        // Counts paths where at least one side holds a file rather than a folder.
        return SyncPlan(sides, state, actions, paths.count { p -> sides.any { it[p]?.isFolder == false } })
    }

    /**
     * Depth-first walk. Keys take the form "/a/b" and are built from names, while descent uses the
     * client's own folder path.
     */
    private fun scan(setup: SyncSetup, side: Int, cancelled: () -> Boolean): Map<String, CloudFile> {
        val client = setup.clients[side]
        val found = LinkedHashMap<String, CloudFile>()
        fun walk(folder: String, relative: String) {
            for (file in client.list(folder)) {
                // Checked once per listed entry. The thrown exception ends the whole scan.
                if (cancelled()) throw CancellationException("Sync cancelled")
                val path = "$relative/${file.name}"
                // Partial-transfer files are skipped. With subfolders off, folders are skipped
                // entirely, so they are never descended into.
                if (file.name.endsWith(LocalStorageClient.PART_SUFFIX) || file.isFolder && !setup.subFolders) continue
                // An excluded folder is neither recorded nor descended into.
                if (setup.filtering.excludeFile(file.toFilterFile(), path)) continue
                found[path] = file
                if (file.isFolder) walk(file.path, path)
            }
        }
        walk(setup.roots[side], "")
        return found
    }

    /**
     * Copies the shared fields and leaves the third field empty.
     */
    private fun Schedule.toV2() =
        ScheduleV2(id, folderPairId, "", enabled, intervalMinutes, cronExpression, requireWifi, requireCharging)
}
