/*
 * Shows the view model's state as an account picker, a row of actions, favourite chips, the
 * current path, the last error and the folder's files, and hands every tap to
 * FileManagerViewModel. Rename, new folder and delete are held in two remembered values, naming
 * and deleting, and a Confirm dialog is shown while either is set. Confirm clears that value
 * before it calls the view model. Copy and move only fill the clipboard; nothing is written until
 * Paste.
 */
package dk.ixmerex.android.foldersync.ui.filemanager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.InputChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.ui.folderpairs.Picker
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.services.CloudFile

/** The file manager: an account's folders and files, its favourites as chips, and the file operations. */
@Composable
fun FileManagerScreen(viewModel: FileManagerViewModel) {
    // Each update of the view model's state recomposes the screen.
    val state by viewModel.state.kmpCollectAsState()
    // The file to rename (null: a new folder) with the name typed, or the file to delete.
    var naming by remember { mutableStateOf<Pair<CloudFile?, String>?>(null) }
    // While set, the delete dialog below is shown; OK and Cancel both clear it.
    var deleting by remember { mutableStateOf<CloudFile?>(null) }
    Column(Modifier.padding(Spacing.horizontalPadding)) {
        // The option list is built from state.accounts, so the index the Picker returns points
        // back into that same list. The label shows no name until an account has been loaded.
        Picker("${stringResource(MR.strings.files)}: ${state.account?.name.orEmpty()}", state.accounts.map { it.name }) {
            viewModel.selectAccount(state.accounts[it])
        }
        Row {
            Action(MR.strings.up, viewModel::up)
            // A null file marks a new folder, so the dialog starts with an empty name and OK calls
            // createFolder.
            Action(MR.strings.newFolder) { naming = null to "" }
            Action(MR.strings.addFavorite, viewModel::addFavorite)
            // Paste is offered only while something is copied or cut; a move clears the clipboard
            // once it is pasted, a copy keeps it.
            if (state.clipboard != null) Action(MR.strings.paste, viewModel::paste)
        }
        FlowRow {
            // Tapping a chip opens the favourite's account and folder; the × removes it.
            state.favorites.forEach { f ->
                InputChip(false, { viewModel.openFavorite(f) }, { Text(f.name) }, trailingIcon = {
                    Text("×", Modifier.clickable { viewModel.removeFavorite(f) })
                })
            }
        }
        // The path is shown as the view model holds it, with no formatting.
        Text(state.path, style = MaterialTheme.typography.labelLarge)
        // The error holds the message of the last failed action, and the next action that succeeds
        // clears it.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn {
            // Rows are keyed by path, so each row keeps its identity when a reload returns the
            // same files.
            items(state.files, key = { it.path }) { file ->
                ListItem(
                    { Text(if (file.isFolder) "${file.name}/" else file.name) },
                    Modifier.clickable { viewModel.open(file) },
                    trailingContent = {
                        Row {
                            // The dialog starts with the current name, and OK calls rename with
                            // the edited one.
                            Action(MR.strings.rename) { naming = file to file.name }
                            // false marks a copy and true a move; the clipboard records which one
                            // it is.
                            Action(MR.strings.copy) { viewModel.copy(file, false) }
                            Action(MR.strings.move) { viewModel.copy(file, true) }
                            // Only marks the file; it is deleted when the confirm dialog's OK is
                            // pressed.
                            Action(MR.strings.delete) { deleting = file }
                        }
                    },
                )
            }
        }
    }
    // The file is null for a new folder, so the same dialog serves both create and rename.
    naming?.let { (file, name) ->
        Confirm({ naming = null }, { if (file == null) viewModel.createFolder(name) else viewModel.rename(file, name) }) {
            // Each keystroke rebuilds the pair with the same file, so the field shows the name
            // typed so far.
            OutlinedTextField(name, { naming = file to it }, singleLine = true)
        }
    }
    // The file's name is put into the confirm text so the user sees what will be deleted.
    deleting?.let { file ->
        Confirm({ deleting = null }, { viewModel.delete(file) }) { Text(stringResource(MR.strings.deleteConfirm, file.name)) }
    }
}

/** A dialog with [content]; OK runs [onOk], either button closes it through [onClose]. */
@Composable
private fun Confirm(onClose: () -> Unit, onOk: () -> Unit, content: @Composable () -> Unit) = AlertDialog(
    onClose,
    { TextButton({ onClose(); onOk() }) { Text(stringResource(MR.strings.ok)) } },
    dismissButton = { TextButton(onClose) { Text(stringResource(MR.strings.cancel)) } },
    text = content,
)

/**
 * A text button with a localized label, used for the header actions and each row's actions.
 */
@Composable
private fun Action(label: StringResource, onClick: () -> Unit) = TextButton(onClick) { Text(stringResource(label)) }
