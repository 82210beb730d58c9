package dk.ixmerex.foldersync.services

/** Desktop: the engine's progress and results become entries of the title bar's notification list. */
class DesktopNotificationHandler(
    private val notificationManager: NotificationManager,
) : NotificationHandler {
    override fun newId(): Int = notificationManager.nextId()

    override fun showProgress(id: Int, progress: NotificationType.TransferProgress, onCancel: () -> Unit) =
        notificationManager.showNotification(NotificationData(id, progress, isActive = true), onCancel)

    override fun showFinished(id: Int, type: NotificationType) =
        notificationManager.showNotification(NotificationData(id, type, isActive = false))

    override fun cancel(id: Int) = notificationManager.cancelNotification(id)
}
