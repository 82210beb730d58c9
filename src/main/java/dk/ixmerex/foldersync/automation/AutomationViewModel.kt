package dk.ixmerex.foldersync.automation

import dk.ixmerex.android.foldersync.ui.StateViewModel
import dk.ixmerex.foldersync.database.model.automation.AutomationActionType
import dk.ixmerex.foldersync.database.model.automation.AutomationEvent
import dk.ixmerex.foldersync.database.repo.WebhooksRepo
import dk.ixmerex.foldersync.database.repo.v2.FolderPairV2Repository
import dk.ixmerex.foldersync.services.AutomationService
import org.koin.core.context.GlobalContext

/** One automation event as the list shows it: its conditions and actions already in words. */
data class AutomationEventItem(val event: AutomationEvent, val conditions: List<String>, val actions: List<String>)

data class AutomationUiState(val loading: Boolean = true, val events: List<AutomationEventItem> = emptyList())

/**
 * The automation events with their conditions and actions, read through [AutomationService] (looked up when
 * first needed: the di factory passes only the first three arguments).
 */
class AutomationViewModel(
    automationManager: AutomationManager,
    private val folderPairRepository: FolderPairV2Repository,
    webhooksRepo: WebhooksRepo,
    private val automationService: () -> AutomationService = { GlobalContext.get().get() },
) : StateViewModel<AutomationUiState>(AutomationUiState()) {
    fun refresh() = io {
        val events = automationService().getEvents().map { (event, conditions, actions) ->
            AutomationEventItem(
                event,
                conditions.map { listOfNotNull(it.type.name, it.value).joinToString(" ") },
                actions.map {
                    val target = when (it.type) {
                        AutomationActionType.SyncFolderPair -> it.targetId?.let(folderPairRepository::getFolderPair)?.name
                        AutomationActionType.BackupDatabase -> it.targetPath
                        AutomationActionType.SyncAllFolderPairs -> null
                    }
                    listOfNotNull(it.type.name, target).joinToString(": ")
                },
            )
        }
        _state.value = AutomationUiState(loading = false, events = events)
    }
}
