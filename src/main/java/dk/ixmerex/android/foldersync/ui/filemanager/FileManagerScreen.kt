package dk.ixmerex.android.foldersync.ui.filemanager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.vector.ImageVector
import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.ui.ChoiceRow
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.services.CloudFile

/** The file manager: an account's folders and files, its favourites as chips, and the file operations. */
@Composable
fun FileManagerScreen(viewModel: FileManagerViewModel) {
    val state by viewModel.state.kmpCollectAsState()
    // The open dialog: the file to rename (null: a new folder) with the name typed, or the file to delete.
    var naming by remember { mutableStateOf<Pair<CloudFile?, String>?>(null) }
    var deleting by remember { mutableStateOf<CloudFile?>(null) }
    Column(Modifier.padding(Spacing.horizontalPadding)) {
        ChoiceRow(stringResource(MR.strings.files), state.account?.name.orEmpty(), state.accounts.map { it.name }) {
            viewModel.selectAccount(state.accounts[it])
        }
        Row {
            Action(Icons.AutoMirrored.Filled.ArrowBack, MR.strings.up, viewModel::up)
            Action(Icons.Filled.CreateNewFolder, MR.strings.newFolder) { naming = null to "" }
            Action(Icons.Filled.Star, MR.strings.addFavorite, viewModel::addFavorite)
            if (state.clipboard != null) Action(Icons.Filled.ContentPaste, MR.strings.paste, viewModel::paste)
        }
        FlowRow {
            state.favorites.forEach { f ->
                InputChip(false, { viewModel.openFavorite(f) }, { Text(f.name) }, trailingIcon = {
                    Text("×", Modifier.clickable { viewModel.removeFavorite(f) })
                })
            }
        }
        Text(state.path, style = MaterialTheme.typography.labelLarge)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn {
            items(state.files, key = { it.path }) { file ->
                ListItem(
                    { Text(file.name) },
                    Modifier.clickable { viewModel.open(file) },
                    leadingContent = { if (file.isFolder) Icon(Icons.Filled.Folder, null) },
                    trailingContent = {
                        Row {
                            Action(Icons.Filled.Edit, MR.strings.rename) { naming = file to file.name }
                            Action(Icons.Filled.ContentCopy, MR.strings.copy) { viewModel.copy(file, false) }
                            Action(Icons.Filled.ContentCut, MR.strings.move) { viewModel.copy(file, true) }
                            Action(Icons.Filled.Delete, MR.strings.delete) { deleting = file }
                        }
                    },
                )
            }
        }
    }
    naming?.let { (file, name) ->
        Confirm({ naming = null }, { if (file == null) viewModel.createFolder(name) else viewModel.rename(file, name) }) {
            OutlinedTextField(name, { naming = file to it }, singleLine = true)
        }
    }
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

@Composable
private fun Action(icon: ImageVector, label: StringResource, onClick: () -> Unit) =
    IconButton(onClick) { Icon(icon, stringResource(label)) }
