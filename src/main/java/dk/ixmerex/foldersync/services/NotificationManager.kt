package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.SyncLogInfo
import kotlinx.coroutines.flow.Flow

/** What a notification reports. */
sealed class NotificationType {
    /** A sync of [folderPair] is copying [fileName]: [transferred] of [total] bytes. */
    data class TransferProgress(
        val folderPair: FolderPairInfo,
        val fileName: String,
        val transferred: Long,
        val total: Long,
    ) : NotificationType()

    /** A sync of [folderPair] ended with [syncLog]. */
    data class SyncFinished(val folderPair: FolderPairInfo, val syncLog: SyncLogInfo) : NotificationType() {
        val syncLogId: Int get() = syncLog.id
    }

    /** The analyze task [taskId] of [folderPair] finished; its result is in the TaskResultManager. */
    data class AnalyzeSyncFinished(val folderPair: FolderPairInfo, val taskId: Int) : NotificationType()
}

/** One notification; [isActive] while the work it reports runs. Its [id] is also the id of that work (task). */
data class NotificationData(
    val id: Int,
    val type: NotificationType,
    val isActive: Boolean,
    val isRead: Boolean = false,
)

/** All notifications, oldest first. */
data class NotificationsState(val notifications: List<NotificationData> = emptyList())

/** The in-app notification list the title bar shows. */
interface NotificationManager {
    fun notificationsFlow(): Flow<NotificationsState>

    /** A new notification (and task) id. */
    fun nextId(): Int

    /** Adds [data], or replaces the notification with its id; [onCancel] stops its work when it is cancelled. */
    fun showNotification(data: NotificationData, onCancel: (() -> Unit)? = null)

    /** Removes notification [id] and stops its work if still active. */
    fun cancelNotification(id: Int)

    fun markNotificationsAsRead()

    fun clearNotifications()
}

/**
 * How the sync engine and tasks report to the user, whatever the platform shows: progress of running work and
 * its finished result.
 */
interface NotificationHandler {
    /** A new id for a piece of work and its notification. */
    fun newId(): Int

    /** Shows or updates the progress of work [id]; [onCancel] stops it when the user cancels. */
    fun showProgress(id: Int, progress: NotificationType.TransferProgress, onCancel: () -> Unit)

    /** Replaces work [id]'s progress by its finished result [type]. */
    fun showFinished(id: Int, type: NotificationType)

    /** Stops work [id] and removes its notification. */
    fun cancel(id: Int)
}
