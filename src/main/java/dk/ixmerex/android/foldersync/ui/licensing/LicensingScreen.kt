/*
 * Shows the licence state and lets the user start a trial, type and activate a key, and continue
 * home. Every value is read from LicensingViewModel's state.
 */
package dk.ixmerex.android.foldersync.ui.licensing

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.compose.widgets.ButtonNormal
import dk.ixmerex.android.foldersync.ui.MessageText
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.android.foldersync.ui.folderpairs.SectionTitle
import dk.ixmerex.foldersync.lib.localization.MR

/** Licence and trial state, start trial, activate a key; "continue" goes home once licensed or in trial. */
@Composable
fun LicensingScreen(viewModel: LicensingViewModel, onNavigateBack: () -> Unit, onNavigateHome: () -> Unit) {
    val state by viewModel.state.kmpCollectAsState()
    ScreenColumn(stringResource(MR.strings.licensing), onNavigateBack) {
        // The first matching state wins: licensed, then active trial, then expired trial. A
        // licensed user in a trial is shown as licensed.
        SectionTitle(
            when {
                state.isLicensed -> stringResource(MR.strings.licensed)
                // A missing day count is shown as 0.
                state.trialActive -> stringResource(MR.strings.trialDaysLeft, state.remainingTrialDays ?: 0)
                state.trialExpired -> stringResource(MR.strings.trialExpired)
                else -> stringResource(MR.strings.notLicensed)
            },
        )
        // The button appears only when a trial is offered, and the offer value is filled into its
        // label.
        state.trialOffer?.let { ButtonNormal(Modifier, stringResource(MR.strings.startTrial, it), viewModel::startTrial) }
        OutlinedTextField(
            state.licenseKey,
            viewModel::setLicenseKey,
            label = { Text(stringResource(MR.strings.licenseKey)) },
            singleLine = true,
            isError = state.message?.isError == true,
        )
        // Taps are ignored while an activation is busy.
        ButtonNormal(Modifier, stringResource(MR.strings.activate)) { if (!state.busy) viewModel.activate() }
        MessageText(state.message)
        // Continue is offered only while licensed or in an active trial.
        if (state.isLicensed || state.trialActive) ButtonNormal(Modifier, stringResource(MR.strings.continueText), onNavigateHome)
    }
}
