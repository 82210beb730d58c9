/*
 * Creates a new FolderSyncEventBus on each call, taking nothing from the scope.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.foldersync.eventbus.FolderSyncEventBus
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val FolderSyncEventBusFactory = { scope: Scope, arg: ParametersHolder ->
    FolderSyncEventBus()
}
