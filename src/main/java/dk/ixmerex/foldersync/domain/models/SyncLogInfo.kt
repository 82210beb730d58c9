/*
 * Gives sync logs of both folder pair generations one shape: the data class holds the fields they
 * share, and each extension copies a stored log into it, tagging it V1 or V2 so that folderPairId
 * and folderPairVersion together name the pair.
 */
package dk.ixmerex.foldersync.domain.models

import dk.ixmerex.foldersync.database.model.SyncLog
import dk.ixmerex.foldersync.database.model.v2.SyncLogV2
import dk.ixmerex.foldersync.enums.SyncStatus
import java.util.Date

/** A sync log of either generation, as lists, notifications, webhooks and routes show it. */
data class SyncLogInfo(
    val id: Int,
    val folderPairId: Int,
    val folderPairVersion: FolderPairVersion,
    val folderPairName: String,
    val status: SyncStatus,
    val startTime: Date?,
    val endTime: Date?,
    val filesChecked: Int,
    val filesTransferred: Int,
    val filesDeleted: Int,
    val dataTransferred: Long,
    val errors: String?,
)

/**
 * A log with no folder pair gets pair id 0 and an empty name; createdDate becomes startTime and
 * endSyncTime becomes endTime.
 */
fun SyncLog.toSyncLogInfo(): SyncLogInfo = SyncLogInfo(
    id = id,
    folderPairId = folderPair?.id ?: 0,
    folderPairVersion = FolderPairVersion.V1,
    folderPairName = folderPair?.name.orEmpty(),
    status = status,
    startTime = createdDate,
    endTime = endSyncTime,
    filesChecked = filesChecked,
    filesTransferred = filesTransferred,
    filesDeleted = filesDeleted,
    dataTransferred = dataTransferred,
    errors = errors,
)

/**
 * Same mapping as for a v1 log, only tagged V2.
 */
fun SyncLogV2.toSyncLogInfo(): SyncLogInfo = SyncLogInfo(
    id = id,
    folderPairId = folderPair?.id ?: 0,
    folderPairVersion = FolderPairVersion.V2,
    folderPairName = folderPair?.name.orEmpty(),
    status = status,
    startTime = createdDate,
    endTime = endSyncTime,
    filesChecked = filesChecked,
    filesTransferred = filesTransferred,
    filesDeleted = filesDeleted,
    dataTransferred = dataTransferred,
    errors = errors,
)
