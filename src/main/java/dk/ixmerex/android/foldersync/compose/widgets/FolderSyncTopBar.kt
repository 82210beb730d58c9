package dk.ixmerex.android.foldersync.compose.widgets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.foldersync.lib.localization.MR

/** The title bar of a sub-screen, with a back arrow that leaves it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FolderSyncTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(MR.strings.back))
            }
        },
    )
}
