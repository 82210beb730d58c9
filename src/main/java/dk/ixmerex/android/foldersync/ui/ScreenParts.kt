package dk.ixmerex.android.foldersync.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.compose.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** What a view model tells the user after an action: a text with its [arg], in the error colour when [isError]. */
data class UiMessage(val text: StringResource, val arg: Any? = null, val isError: Boolean = false)

@Composable
fun MessageText(message: UiMessage?) {
    message ?: return
    val text = if (message.arg == null) stringResource(message.text) else stringResource(message.text, message.arg)
    Text(text, color = if (message.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
}

/** A view model showing a [state] of type [S]; [io] runs its work on the IO dispatcher. */
abstract class StateViewModel<S>(initial: S) : ViewModel() {
    protected val _state = MutableStateFlow(initial)
    val state: StateFlow<S> = _state

    protected fun update(change: (S) -> S) = _state.update(change)

    protected fun io(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch(Dispatchers.IO, block = block)
}
