package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository
import dk.ixmerex.foldersync.eventbus.AppEvent
import dk.ixmerex.foldersync.eventbus.EventBus
import java.util.Date

/** Saves v2 folder pairs so that the rest of the program follows: their schedules and watching are set up again. */
class FolderPairService(
    private val folderPairRepository: FolderPairRepository,
    private val eventBus: EventBus,
) {
    /** Inserts (id 0) or updates [folderPair] and announces it; returns it with its id set. */
    fun saveFolderPair(folderPair: FolderPairV2): FolderPairV2 {
        if (folderPair.createdDate == null) folderPair.createdDate = Date()
        return folderPairRepository.upsertFolderPair(folderPair).also {
            eventBus.post(AppEvent.ConfigureScheduling(it))
        }
    }
}
