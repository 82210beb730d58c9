/*
 * Lists the actions the desktop UI can send as a sealed set, so an exhaustive when over it must
 * cover each case. Objects carry no data, while the data classes carry the language tag, task id,
 * collapse flag or notification that their action needs.
 */
package dk.ixmerex.desktop.foldersync.main

import dk.ixmerex.foldersync.services.NotificationData

sealed interface UiEvent {
    data object ResetUiEvent : UiEvent
    data object CheckOnboardingState : UiEvent
    data object ShowPreferences : UiEvent
    data object ToggleTheme : UiEvent
    data object ToggleNightMode : UiEvent
    data class SetLanguage(val languageTag: String) : UiEvent
    data class CancelTask(val taskId: Int) : UiEvent
    data class SetMainMenuCollapsed(val isCollapsed: Boolean) : UiEvent
    data object ExitApplication : UiEvent
    data class CancelNotification(
        val notificationData: NotificationData,
    ) : UiEvent

    data object MarkNotificationsAsRead : UiEvent
    data object ClearNotifications : UiEvent
}
