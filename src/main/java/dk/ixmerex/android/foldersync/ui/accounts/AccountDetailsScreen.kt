/*
 * Lays out the edit form for one account from the view model's state. Each button hands its work
 * to the view model, which reports the outcome through the state's message shown at the bottom.
 * Navigation on create-pair and on delete waits for the view model's callbacks.
 */
package dk.ixmerex.android.foldersync.ui.accounts

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.compose.widgets.ButtonNormal
import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.android.foldersync.ui.MessageText
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.lib.localization.MR

/** One account: name, browser sign-in of a cloud account, connection test, delete, and a folder pair on it. */
@Composable
fun AccountDetailsScreen(
    viewModel: AccountDetailsViewModel,
    fileSelectorViewModel: FileSelectorViewModel,
    onNavigateBack: () -> Unit,
    onCreateFolderPair: (Int) -> Unit,
) {
    val state by viewModel.state.kmpCollectAsState()
    // A new or cleared name shows the generic new-account title.
    ScreenColumn(state.name.ifBlank { stringResource(MR.strings.newAccount) }, onNavigateBack) {
        // The field is marked as wrong only while the current message is the missing-name error;
        // typing clears that mark through setName.
        OutlinedTextField(
            state.name,
            viewModel::setName,
            label = { Text(stringResource(MR.strings.name)) },
            singleLine = true,
            isError = state.message?.text == MR.strings.nameMissing,
        )
        Text("${state.type.name} · ${stringResource(MR.strings.folderPairCount, state.folderPairCount)}")
        // Local storage has no sign-in, so the status and the button appear only for other types.
        if (state.type != CloudClientType.LocalStorage) {
            Text(stringResource(if (state.signedIn) MR.strings.signedIn else MR.strings.notSignedIn))
            ButtonNormal(Modifier, stringResource(MR.strings.signInBrowser), viewModel::login)
        }
        ButtonNormal(Modifier, stringResource(MR.strings.save), viewModel::save)
        ButtonNormal(Modifier, stringResource(MR.strings.testConnection), viewModel::testConnection)
        // The folder-pair callback receives the id only after the account has been saved.
        ButtonNormal(Modifier, stringResource(MR.strings.createFolderPair)) { viewModel.saveThen(onCreateFolderPair) }
        // Delete is offered only for a stored account (id above zero) that is not a system
        // account.
        if (state.id > 0 && !state.isSystem) {
            TextButton({ viewModel.delete(onNavigateBack) }) { Text(stringResource(MR.strings.delete)) }
        }
        MessageText(state.message)
    }
}
