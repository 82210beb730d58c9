/*
 * Builds an InstantSyncManager from the folder pair repository, preferences, sync manager and
 * event bus, each resolved by type from the Koin scope.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.desktop.foldersync.autostart.InstantSyncManager
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository
import dk.ixmerex.foldersync.eventbus.EventBus
import dk.ixmerex.foldersync.sync.SyncManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * If any of the four types is unbound, its get call throws and construction stops there.
 */
val InstantSyncManagerFactory = { scope: Scope, arg: ParametersHolder ->
    InstantSyncManager(
        folderPairRepository = scope.get<FolderPairRepository>(),
        preferenceManager = scope.get<PreferenceManager>(),
        syncManager = scope.get<SyncManager>(),
        eventBus = scope.get<EventBus>(),
    )
}
