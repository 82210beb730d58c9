package dk.ixmerex.foldersync.sync

import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.database.model.Schedule
import dk.ixmerex.foldersync.database.model.SyncedFile
import dk.ixmerex.foldersync.database.model.v2.FilterV2
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2
import dk.ixmerex.foldersync.database.model.v2.SyncedFileV2
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.ScheduleRepository
import dk.ixmerex.foldersync.database.repo.SyncAllJob
import dk.ixmerex.foldersync.database.repo.v2.SyncStateRepo
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.enums.SyncType
import dk.ixmerex.foldersync.services.CloudClient
import dk.ixmerex.foldersync.services.CloudClientFactory
import dk.ixmerex.foldersync.services.CloudFile
import dk.ixmerex.foldersync.services.LocalStorageClient
import dk.ixmerex.kotlin.foldersync.syncengine.util.FileSyncV2Filtering
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.abs
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository as FolderPairRepositoryV2

/** A folder pair as the engine handles it; a v1 pair maps onto it with its local folder left, its account right. */
internal class SyncSetup(
    val info: FolderPairInfo,
    val left: CloudClient,
    val leftRoot: String,
    val leftLocal: Boolean,
    val right: CloudClient,
    val rightRoot: String,
    val rightLocal: Boolean,
    val direction: SyncDirection,
    val syncDeletions: Boolean,
    val subFolders: Boolean,
    val filtering: FileSyncV2Filtering,
)

/** Both sides as listed (by relative path), the state of the last sync, and what a sync would do. */
internal class SyncPlan(
    val left: Map<String, CloudFile>,
    val right: Map<String, CloudFile>,
    val state: Map<String, SyncedFileV2>,
    val actions: List<SyncAction>,
    val filesChecked: Int,
)

/**
 * The one sync core for both pair generations: reads a pair's setup, filters and synced-file state, lists both
 * sides and decides per entry what to copy, create and delete. Shared by the sync engine and the analyze task.
 */
internal class SyncCore(
    private val accountRepository: AccountRepository,
    private val folderPairRepository: FolderPairRepository,
    private val scheduleRepository: ScheduleRepository,
    private val syncedFilesRepo: SyncAllJob,
    private val folderPairRepositoryV2: FolderPairRepositoryV2,
    private val syncStateRepo: SyncStateRepo,
    private val cloudClientFactory: CloudClientFactory,
) {
    /** [info] as stored now; null when deleted. */
    fun reload(info: FolderPairInfo): FolderPairInfo? = when (info) {
        is FolderPairInfo.V1 -> folderPairRepository.getFolderPair(info.id)?.toFolderPairInfo()
        is FolderPairInfo.V2 -> folderPairRepositoryV2.getFolderPair(info.id)?.toFolderPairInfo()
    }

    fun allPairs(): List<FolderPairInfo> =
        folderPairRepository.getFolderPairs().map { it.toFolderPairInfo() } +
            folderPairRepositoryV2.getFolderPairs().map { it.toFolderPairInfo() }

    /** The pair's schedules, v1 ones in the v2 form. */
    fun schedules(info: FolderPairInfo): List<ScheduleV2> = when (info) {
        is FolderPairInfo.V1 -> folderPairRepository.getSchedules(info.id).map { it.toV2() }
        is FolderPairInfo.V2 -> folderPairRepositoryV2.getSchedules(info.id)
    }

    fun setup(info: FolderPairInfo): SyncSetup = when (info) {
        is FolderPairInfo.V1 -> {
            val pair = info.folderPair
            val account = pair.account ?: throw IOException("Folder pair '${pair.name}' has no account")
            val direction = when (pair.syncType) {
                SyncType.ToRemoteFolder -> SyncDirection.ToRightFolder
                SyncType.ToLocalFolder -> SyncDirection.ToLeftFolder
                SyncType.TwoWay -> SyncDirection.TwoWay
            }
            val rules = scheduleRepository.getSyncRules(pair.id)
                .map { FilterV2(type = it.type, stringValue = it.stringValue, longValue = it.longValue, include = it.include) }
            SyncSetup(
                info, cloudClientFactory.getClient(accountRepository.getLocalAccount()), pair.localFolder, true,
                cloudClientFactory.getClient(account), pair.remoteFolder, account.type == CloudClientType.LocalStorage,
                direction, pair.syncDeletions, pair.syncSubFolders, FileSyncV2Filtering(rules),
            )
        }
        is FolderPairInfo.V2 -> {
            val pair = info.folderPair
            SyncSetup(
                info, cloudClientFactory.getClient(pair.left), pair.leftFolderPath, pair.left.type == CloudClientType.LocalStorage,
                cloudClientFactory.getClient(pair.right), pair.rightFolderPath, pair.right.type == CloudClientType.LocalStorage,
                pair.syncDirection, pair.syncDeletions, true, FileSyncV2Filtering(folderPairRepositoryV2.getFilters(pair.id)),
            )
        }
    }

    fun loadState(info: FolderPairInfo): List<SyncedFileV2> = when (info) {
        is FolderPairInfo.V1 -> syncedFilesRepo.getSyncedFiles(info.id).map {
            SyncedFileV2(it.id, it.folderPairId, it.path, it.isFolder, it.localModified, it.localSize, it.remoteModified, it.remoteSize)
        }
        is FolderPairInfo.V2 -> syncStateRepo.getSyncedFiles(info.id)
    }

    /** Makes [files] the stored state of [info]: other paths are dropped, only changed rows written. */
    fun saveState(info: FolderPairInfo, files: List<SyncedFileV2>) {
        val old = loadState(info).associateBy { it.path }
        val keep = files.mapTo(HashSet()) { it.path }
        old.values.filter { it.path !in keep }.forEach { row ->
            when (info) {
                is FolderPairInfo.V1 -> syncedFilesRepo.deleteSyncedFile(row.toV1())
                is FolderPairInfo.V2 -> syncStateRepo.deleteSyncedFile(row)
            }
        }
        for (file in files) {
            val row = file.copy(id = old[file.path]?.id ?: 0, folderPairId = info.id)
            if (row == old[file.path]) continue
            when (info) {
                is FolderPairInfo.V1 -> syncedFilesRepo.upsertSyncedFile(row.toV1())
                is FolderPairInfo.V2 -> syncStateRepo.upsertSyncedFile(row)
            }
        }
    }

    /** Lists both sides and plans the sync; [cancelled] is asked between entries. */
    fun analyze(setup: SyncSetup, cancelled: () -> Boolean): SyncPlan {
        val left = scan(setup.left, setup.leftRoot, setup, cancelled)
        val right = scan(setup.right, setup.rightRoot, setup, cancelled)
        return plan(setup, left, right, loadState(setup.info).associateBy { it.path })
    }

    private fun scan(client: CloudClient, root: String, setup: SyncSetup, cancelled: () -> Boolean): Map<String, CloudFile> {
        if (client.stat(root)?.isFolder != true) throw IOException("Folder not found: $root")
        val found = LinkedHashMap<String, CloudFile>()
        fun walk(folder: String, relative: String) {
            for (file in client.list(folder)) {
                if (cancelled()) throw CancellationException("Sync cancelled")
                val path = "$relative/${file.name}"
                if (file.name.endsWith(LocalStorageClient.PART_SUFFIX) || (file.isFolder && !setup.subFolders)) continue
                if (setup.filtering.excludeFile(file.toFilterFile(), path)) continue
                found[path] = file
                if (file.isFolder) walk(file.path, path)
            }
        }
        walk(root, "")
        return found
    }

    /**
     * Per entry: new or changed files flow in the pair's direction (two-way: the newer side wins when both
     * changed); an entry gone from one side since the last sync is deleted on the other only with deletions on
     * (and unchanged there), otherwise it is copied back.
     */
    private fun plan(setup: SyncSetup, left: Map<String, CloudFile>, right: Map<String, CloudFile>, state: Map<String, SyncedFileV2>): SyncPlan {
        val sides = listOf(left, right)
        val flowsTo = listOf(setup.direction != SyncDirection.ToRightFolder, setup.direction != SyncDirection.ToLeftFolder)
        val actions = mutableListOf<SyncAction>()
        val deletedFolders = mutableListOf<String>()
        fun changed(file: CloudFile, s: SyncedFileV2?, side: Int) = s == null || !file.isFolder && if (side == 0) {
            file.modified != s.leftModified || file.size != s.leftSize
        } else {
            file.modified != s.rightModified || file.size != s.rightSize
        }
        fun add(type: SyncActionType, path: String, file: CloudFile) = actions.add(SyncAction(type, path, if (file.isFolder) 0 else file.size))
        val paths = (left.keys + right.keys).toSortedSet()
        for (path in paths) {
            if (deletedFolders.any { path.startsWith("$it/") }) continue
            val l = left[path]
            val r = right[path]
            val s = state[path]
            if (l != null && r != null) {
                if (l.isFolder || r.isFolder) continue
                val changedLeft = changed(l, s, 0)
                val changedRight = changed(r, s, 1)
                val toRight = when {
                    s == null && l.size == r.size && abs(l.modified - r.modified) < SAME_TIME_MS -> null
                    changedLeft && changedRight -> flowsTo[1] && (!flowsTo[0] || l.modified >= r.modified)
                    changedLeft && flowsTo[1] -> true
                    changedRight && flowsTo[0] -> false
                    else -> null
                }
                if (toRight == true) add(SyncActionType.CopyToRight, path, l) else if (toRight == false) add(SyncActionType.CopyToLeft, path, r)
                continue
            }
            val side = if (l != null) 0 else 1
            val file = l ?: r!!
            val unchanged = !changed(file, s, side) &&
                (!file.isFolder || sides[side].none { (p, f) -> p.startsWith("$path/") && changed(f, state[p], side) })
            if (s != null && setup.syncDeletions && flowsTo[side] && unchanged) {
                add(if (side == 0) SyncActionType.DeleteLeft else SyncActionType.DeleteRight, path, file)
                if (file.isFolder) deletedFolders += path
            } else if (flowsTo[1 - side]) {
                val type = when {
                    file.isFolder -> if (side == 0) SyncActionType.CreateFolderRight else SyncActionType.CreateFolderLeft
                    else -> if (side == 0) SyncActionType.CopyToRight else SyncActionType.CopyToLeft
                }
                add(type, path, file)
            }
        }
        val checked = paths.count { left[it]?.isFolder == false || right[it]?.isFolder == false }
        return SyncPlan(left, right, state, actions, checked)
    }

    private fun Schedule.toV2() = ScheduleV2(
        id = id, folderPairId = folderPairId, enabled = enabled, intervalMinutes = intervalMinutes,
        cronExpression = cronExpression, requireWifi = requireWifi, requireCharging = requireCharging,
    )

    private fun SyncedFileV2.toV1() =
        SyncedFile(id, folderPairId, path, isFolder, leftModified, leftSize, rightModified, rightSize)

    companion object {
        /** Two files of equal size whose times differ less than this are taken as the same (FAT keeps 2 s). */
        const val SAME_TIME_MS = 2000L
    }
}
