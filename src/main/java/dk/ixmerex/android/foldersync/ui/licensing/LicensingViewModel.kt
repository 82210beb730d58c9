/*
 * Keeps the licensing page's state in step with the licence manager. Every action goes through
 * perform, including the initial load in init. perform marks the state busy, runs the action in io
 * and turns any exception into an error message. It then reads the licence and trial state from
 * the manager again, so the page shows what the manager holds after the action. activate and
 * startTrial only supply the action and its success message. An empty key is refused before
 * perform is reached.
 */
package dk.ixmerex.android.foldersync.ui.licensing

import dk.ixmerex.android.foldersync.ui.StateViewModel
import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.ui.UiMessage
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.licensekey.domain.LicenseKeyState
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag

data class LicensingUiState(
    val isLicensed: Boolean = false,
    val trialActive: Boolean = false,
    val trialExpired: Boolean = false,
    val remainingTrialDays: Int? = null,
    /** Days of the trial that can still be started; null when none can. */
    val trialOffer: Int? = null,
    val licenseKey: String = "",
    val busy: Boolean = false,
    val message: UiMessage? = null,
)

/**
 * Licence and trial state from [licenseManager] and its actions: start the trial once, activate a key at
 * the licence server (an empty key is refused before any call; a refusal is shown).
 */
class LicensingViewModel(
    savedStateHandle: SavedStateHandle,
    private val licenseManager: LicenseManager,
    private val analyticsService: AnalyticsService,
) : StateViewModel<LicensingUiState>(LicensingUiState()) {

    init {
        // Loads the state with no action; the null message leaves message as perform has just
        // cleared it.
        perform { null }
    }

    fun setLicenseKey(key: String) = update { it.copy(licenseKey = key, message = null) }

    fun activate() {
        // Trimmed so that a key of only spaces counts as empty and no surrounding whitespace is
        // sent.
        val key = state.value.licenseKey.trim()
        if (key.isEmpty()) return update { it.copy(message = UiMessage(MR.strings.licenseKeyEmpty, isError = true)) }
        perform {
            when (val result = licenseManager.activateLicenseKey(key)) {
                // Only a VALID answer counts as success and is tracked; any other state is shown
                // as a refusal, with the state's name as the argument.
                LicenseKeyState.VALID -> UiMessage(MR.strings.licenseActivated).also { analyticsService.trackEvent("License-Activated") }
                else -> UiMessage(MR.strings.licenseRefused, result.name, isError = true)
            }
        }
    }

    fun startTrial() = perform {
        licenseManager.startTrial()
        analyticsService.trackEvent("Trial-Started")
        UiMessage(MR.strings.trialStarted)
    }

    /** Runs [action] on IO, then shows its message with the state read again. */
    private fun perform(action: suspend () -> UiMessage?) {
        update { it.copy(busy = true, message = null) }
        io {
            val message = try {
                action()
            } catch (e: Exception) {
                AppLogger.e(logTag(this@LicensingViewModel), e, "Licensing action failed")
                UiMessage(MR.strings.licenseServerError, e.message ?: "$e", isError = true)
            }
            // A trial is offered only while no trial expiry is stored. If getTrialLengthDays()
            // returns 14 and there is no expiry, offer is 14; once the trial has started, offer is
            // null.
            val offer = licenseManager.getTrialLengthDays().takeUnless { licenseManager.hasTrialExpiry() }
            update {
                it.copy(
                    isLicensed = licenseManager.isLicensed(),
                    trialActive = licenseManager.isTrialActive(),
                    trialExpired = licenseManager.isTrialExpired(),
                    remainingTrialDays = licenseManager.getRemainingTrialDays(),
                    trialOffer = offer,
                    busy = false,
                    message = message ?: it.message,
                )
            }
        }
    }
}
