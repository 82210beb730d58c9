package dk.ixmerex.android.foldersync.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.services.LoginService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** [locked] while the access prompt must show; [wrongPin] after a refused entry. */
data class LoginUiState(val locked: Boolean = false, val wrongPin: Boolean = false)

/** The access prompt (PIN) before the app shows its content: checks an entered PIN through [loginService]. */
class LoginViewModel(
    preferenceManager: PreferenceManager,
    private val loginService: LoginService,
) : ViewModel() {
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state

    init {
        viewModelScope.launch(Dispatchers.IO) { _state.update { it.copy(locked = loginService.needsAccessPrompt()) } }
    }

    /** Unlocks with [pin]; a wrong (or empty) PIN keeps the prompt and says so. */
    fun checkPin(pin: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val unlocked = pin.isNotEmpty() && loginService.unlock(pin)
            _state.update { LoginUiState(locked = !unlocked, wrongPin = !unlocked) }
        }
    }
}
