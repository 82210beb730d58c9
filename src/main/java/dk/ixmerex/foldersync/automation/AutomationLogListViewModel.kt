package dk.ixmerex.foldersync.automation

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dk.ixmerex.foldersync.database.model.automation.AutomationEventLog
import dk.ixmerex.foldersync.database.repo.automation.AutomationLogRepository
import dk.ixmerex.foldersync.database.repo.automation.AutomationLogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** A log entry with the name of the event it belongs to. */
data class AutomationLogItem(val eventName: String, val log: AutomationEventLog)

data class AutomationLogListUiState(val title: String? = null, val logs: List<AutomationLogItem> = emptyList())

/** The runs of one automation event (route argument `eventId`), or of all events when it is -1; newest first. */
class AutomationLogListViewModel(
    savedStateHandle: SavedStateHandle,
    private val logRepository: AutomationLogRepository,
    private val eventStore: AutomationLogStore,
) : ViewModel() {
    private val eventId = savedStateHandle.get<Int>("eventId") ?: -1
    private val _state = MutableStateFlow(AutomationLogListUiState())
    val state: StateFlow<AutomationLogListUiState> = _state

    init {
        viewModelScope.launch(Dispatchers.IO) {
            val names = eventStore.getEvents().associate { it.id to it.name }
            val logs = if (eventId == -1) logRepository.getAllLogs() else logRepository.getLogs(eventId)
            _state.value = AutomationLogListUiState(
                title = names[eventId],
                logs = logs.map { AutomationLogItem(names[it.eventId] ?: "#${it.eventId}", it) },
            )
        }
    }
}
