package dk.ixmerex.foldersync.automation

import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.ui.StateViewModel
import dk.ixmerex.foldersync.database.model.automation.AutomationEventLog
import dk.ixmerex.foldersync.database.repo.automation.AutomationLogRepository
import dk.ixmerex.foldersync.database.repo.automation.AutomationEventsRepo

/** A log entry with the name of the event it belongs to. */
data class AutomationLogItem(val eventName: String, val log: AutomationEventLog)

data class AutomationLogListUiState(val title: String? = null, val logs: List<AutomationLogItem> = emptyList())

/** The runs of one automation event (route argument `eventId`), or of all events when it is -1; newest first. */
class AutomationLogListViewModel(
    savedStateHandle: SavedStateHandle,
    private val logRepository: AutomationLogRepository,
    private val eventsRepo: AutomationEventsRepo,
) : StateViewModel<AutomationLogListUiState>(AutomationLogListUiState()) {
    init {
        val eventId = savedStateHandle.get<Int>("eventId") ?: -1
        io {
            val names = eventsRepo.getEvents().associate { it.id to it.name }
            val logs = if (eventId == -1) logRepository.getAllLogs() else logRepository.getLogs(eventId)
            _state.value = AutomationLogListUiState(
                title = names[eventId],
                logs = logs.map { AutomationLogItem(names[it.eventId] ?: "#${it.eventId}", it) },
            )
        }
    }
}
