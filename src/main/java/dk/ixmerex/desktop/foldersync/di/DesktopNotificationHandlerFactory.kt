/*
 * Wraps the NotificationManager resolved from the Koin scope in a new DesktopNotificationHandler.
 * If NotificationManager is unbound, the get call throws.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.foldersync.services.DesktopNotificationHandler
import dk.ixmerex.foldersync.services.NotificationManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val DesktopNotificationHandlerFactory = { scope: Scope, arg: ParametersHolder ->
    DesktopNotificationHandler(
        notificationManager = scope.get<NotificationManager>(),
    )
}
