/*
 * Lets the user choose a configuration file and shows the file, the error or the import counts
 * from ImportConfigViewModel's state.
 */
package dk.ixmerex.android.foldersync.ui.importconfig

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.compose.widgets.ButtonNormal
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.foldersync.lib.localization.MR

/** Pick a configuration file and import it; after an import "continue" opens the setup wizard. */
@Composable
fun ImportConfigScreen(viewModel: ImportConfigViewModel, onOpenImportWizard: () -> Unit) {
    val state by viewModel.state.kmpCollectAsState()
    val title = stringResource(MR.strings.importConfig)
    ScreenColumn(title, null) {
        Text(stringResource(MR.strings.importConfigText))
        // Taps are ignored while an import is running, so a second file picker cannot open during
        // an import.
        ButtonNormal(Modifier, stringResource(MR.strings.chooseFile)) { if (!state.busy) viewModel.pickAndImport(title) }
        state.file?.let { Text(it) }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Counts and the continue button appear only after a successful import. Failure sets error
        // and leaves result null.
        state.result?.let {
            Text(stringResource(MR.strings.importDone, it.accounts, it.folderPairs))
            ButtonNormal(Modifier, stringResource(MR.strings.continueText), onOpenImportWizard)
        }
    }
}
