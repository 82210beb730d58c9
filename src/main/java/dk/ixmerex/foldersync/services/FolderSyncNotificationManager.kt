/*
 * Keeps the notification list in one StateFlow and each active notification's cancel callback in a
 * map keyed by id. showNotification adds or replaces an entry by id. cancelNotification runs the
 * callback, then removes the entry.
 */
package dk.ixmerex.foldersync.services

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The in-memory notification list, with the cancel action of each still-active notification. */
class FolderSyncNotificationManager : NotificationManager {
    private val state = MutableStateFlow(NotificationsState())
    /**
     * Holds a callback only while its notification is active; showing the same id inactive, or
     * with no callback, drops it.
     */
    private val cancelActions = ConcurrentHashMap<Int, () -> Unit>()
    private val ids = AtomicInteger()

    override fun notificationsFlow(): Flow<NotificationsState> = state

    /**
     * Atomic, so concurrent callers get distinct ids; the first is 1.
     */
    override fun nextId(): Int = ids.incrementAndGet()

    override fun showNotification(data: NotificationData, onCancel: (() -> Unit)?) {
        if (data.isActive && onCancel != null) cancelActions[data.id] = onCancel else cancelActions.remove(data.id)
        state.update { s ->
            val index = s.notifications.indexOfFirst { it.id == data.id }
            // Replacing keeps the notification's place in the list; a new id goes at the end.
            s.copy(notifications = if (index < 0) s.notifications + data else s.notifications.toMutableList().also { it[index] = data })
        }
    }

    override fun cancelNotification(id: Int) {
        // The callback runs before the entry leaves the list, and at most once, since remove hands
        // it to one caller.
        cancelActions.remove(id)?.invoke()
        state.update { s -> s.copy(notifications = s.notifications.filterNot { it.id == id }) }
    }

    override fun markNotificationsAsRead() =
        state.update { s -> s.copy(notifications = s.notifications.map { it.copy(isRead = true) }) }

    /** Removes the finished notifications; those of running work stay. */
    override fun clearNotifications() =
        state.update { s -> s.copy(notifications = s.notifications.filter { it.isActive }) }
}
