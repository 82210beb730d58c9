package dk.ixmerex.android.foldersync.login

import dk.ixmerex.android.foldersync.ui.StateViewModel
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.services.LoginService

/** [locked] while the access prompt must show; [wrongPin] after a refused entry. */
data class LoginUiState(val locked: Boolean = false, val wrongPin: Boolean = false)

/** The access prompt (PIN) before the app shows its content: checks an entered PIN through [loginService]. */
class LoginViewModel(
    preferenceManager: PreferenceManager,
    private val loginService: LoginService,
) : StateViewModel<LoginUiState>(LoginUiState()) {
    init {
        io { update { it.copy(locked = loginService.needsAccessPrompt()) } }
    }

    /** Unlocks with [pin]; a wrong (or empty) PIN keeps the prompt and says so. */
    fun checkPin(pin: String) = io {
        val unlocked = pin.isNotEmpty() && loginService.unlock(pin)
        update { LoginUiState(locked = !unlocked, wrongPin = !unlocked) }
    }
}
