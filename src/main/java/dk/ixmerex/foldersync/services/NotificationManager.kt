package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.SyncLogInfo
import kotlinx.coroutines.flow.Flow

/** What a notification reports. */
sealed class NotificationType {
    data class TransferProgress(
        val folderPair: FolderPairInfo,
        val fileName: String,
        val transferred: Long,
        val total: Long,
    ) : NotificationType()

    data class SyncFinished(val folderPair: FolderPairInfo, val syncLog: SyncLogInfo) : NotificationType() {
        val syncLogId: Int get() = syncLog.id
    }

    data class AnalyzeSyncFinished(val folderPair: FolderPairInfo, val taskId: Int) : NotificationType()
}

/** One notification; [isActive] while its work runs. Its [id] is also the id of that work (task). */
data class NotificationData(
    val id: Int,
    val type: NotificationType,
    val isActive: Boolean,
    val isRead: Boolean = false,
)

data class NotificationsState(val notifications: List<NotificationData> = emptyList())

/** The in-app notification list the title bar shows. */
interface NotificationManager {
    fun notificationsFlow(): Flow<NotificationsState>

    fun nextId(): Int

    /** Adds or replaces [data]; [onCancel] stops its work when it is cancelled. */
    fun showNotification(data: NotificationData, onCancel: (() -> Unit)? = null)

    fun cancelNotification(id: Int)

    fun markNotificationsAsRead()

    fun clearNotifications()
}

/** How the sync engine and tasks report running work and its result, whatever the platform shows. */
interface NotificationHandler {
    fun newId(): Int

    /** [onCancel] stops work [id] when the user cancels. */
    fun showProgress(id: Int, progress: NotificationType.TransferProgress, onCancel: () -> Unit)

    fun showFinished(id: Int, type: NotificationType)

    fun cancel(id: Int)
}
