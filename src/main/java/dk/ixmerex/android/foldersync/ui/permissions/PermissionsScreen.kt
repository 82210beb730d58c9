/*
 * Shows whether the program can read and write its folder. The rights are read when the screen
 * opens and again on each "check again", and the continue button appears only in the wizard.
 */
package dk.ixmerex.android.foldersync.ui.permissions

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.compose.widgets.ButtonNormal
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.android.foldersync.ui.folderpairs.SectionTitle
import dk.ixmerex.foldersync.lib.localization.MR

/** The program's file access; "check again" reads it anew, and in the wizard "continue" finishes it. */
@Composable
fun PermissionsScreen(viewModel: PermissionsViewModel, onNavigateBack: () -> Unit, onConfirmed: () -> Unit) {
    val state by viewModel.state.kmpCollectAsState()
    // Keyed on Unit, so it runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }
    ScreenColumn(stringResource(MR.strings.permissions), onNavigateBack) {
        Text(stringResource(MR.strings.permissionsText))
        SectionTitle(state.folder)
        Text(stringResource(if (state.canRead) MR.strings.canRead else MR.strings.cannotRead))
        Text(stringResource(if (state.canWrite) MR.strings.canWrite else MR.strings.cannotWrite))
        ButtonNormal(Modifier, stringResource(MR.strings.checkAgain), viewModel::refresh)
        // Outside the wizard there is no continue button, and the page is left through the back
        // action only.
        if (state.showInWizard) ButtonNormal(Modifier, stringResource(MR.strings.continueText), onConfirmed)
    }
}
