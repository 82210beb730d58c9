package dk.ixmerex.android.foldersync.ui.accounts

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.ui.folderpairs.Picker
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.android.foldersync.utils.DefaultBannerLoader
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.lib.localization.MR

/** The account types a user adds; the local file system is the built-in account. */
private val addableTypes = CloudClientType.entries - CloudClientType.LocalStorage

/**
 * The accounts: open one, add one of a chosen type, or start a folder pair on one. This build shows no ads and
 * no upgrade offer, so the banner loader and [onUpgrade] are not used.
 */
@Composable
fun AccountListScreen(
    viewModel: AccountListViewModel,
    bannerAdLoader: DefaultBannerLoader,
    onOpenAccount: (Int, String) -> Unit,
    onCreateFolderPair: (Int) -> Unit,
    onUpgrade: () -> Unit,
) {
    val state by viewModel.state.kmpCollectAsState()
    LaunchedEffect(Unit) { viewModel.refresh() }
    ScreenColumn(stringResource(MR.strings.accounts), null) {
        Picker(stringResource(MR.strings.addAccount), addableTypes.map { it.name }) {
            onOpenAccount(-1, addableTypes[it].name)
        }
        state.accounts.forEach { (account, pairs) ->
            ListItem(
                { Text(account.name) },
                Modifier.clickable { onOpenAccount(account.id, account.type.name) },
                supportingContent = { Text("${account.type.name} · ${stringResource(MR.strings.folderPairCount, pairs)}") },
                trailingContent = { TextButton({ onCreateFolderPair(account.id) }) { Text(stringResource(MR.strings.createFolderPair)) } },
            )
        }
    }
}
