package dk.ixmerex.android.foldersync.ui.folderpairs

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.compose.widgets.ButtonNormal
import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.v2.RepositoryV2
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.toFolderPairInfo
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The new pair as typed so far; [error] says why saving was refused; [created] is set once it is saved. */
data class FolderPairCreateUiState(
    val folderPair: FolderPairV2 = FolderPairV2(),
    val error: StringResource? = null,
    val created: FolderPairInfo? = null,
)

/** Why [this] pair can't be saved: no name, or a side without a folder; null when it can. */
fun FolderPairV2.refusal(): StringResource? = when {
    name.isBlank() -> MR.strings.errorNameMissing
    leftFolderPath.isBlank() || rightFolderPath.isBlank() -> MR.strings.errorFolderMissing
    else -> null
}

/**
 * Creates a (v2) folder pair from a name, two account folders and a direction. The left side starts on the
 * account the route names (`accountId`), the right on the local account. A missing name or folder is refused.
 */
class FolderPairCreateViewModel(
    savedStateHandle: SavedStateHandle,
    accountMapper: AccountMapper,
    accountRepository: AccountRepository,
    folderPairRepository: FolderPairRepository,
    private val folderPairRepoV2: RepositoryV2,
    private val analyticsService: AnalyticsService,
    settingsService: SettingsService,
) : ViewModel() {
    private val _state = MutableStateFlow(FolderPairCreateUiState())
    val state: StateFlow<FolderPairCreateUiState> = _state

    init {
        viewModelScope.launch(Dispatchers.IO) {
            val local = accountRepository.getLocalAccount()
            val start = savedStateHandle.get<Int>("accountId")?.takeIf { it > 0 }?.let { accountRepository.getAccount(it) }
            _state.update { it.copy(folderPair = it.folderPair.copy(left = start ?: local, right = local)) }
        }
    }

    fun edit(folderPair: FolderPairV2) = _state.update { it.copy(folderPair = folderPair, error = null) }

    fun save() {
        val pair = state.value.folderPair
        pair.refusal()?.let { error -> return _state.update { it.copy(error = error) } }
        viewModelScope.launch(Dispatchers.IO) {
            val saved = folderPairRepoV2.upsertFolderPair(pair.copy(name = pair.name.trim(), createdDate = Date()))
            AppLogger.i(logTag(this), "Folder pair ${saved.id} created")
            analyticsService.trackEvent("folder_pair_created")
            _state.update { it.copy(created = saved.toFolderPairInfo()) }
        }
    }
}

/** Name, both sides (each picked with the file selector) and direction of a v2 pair; changes go to [onEdit]. */
@Composable
fun FolderPairV2Fields(pair: FolderPairV2, selector: FileSelectorViewModel, onEdit: (FolderPairV2) -> Unit) {
    OutlinedTextField(pair.name, { onEdit(pair.copy(name = it)) }, label = { Text(stringResource(MR.strings.name)) }, singleLine = true)
    FolderSide(stringResource(MR.strings.leftFolder), pair.left, pair.leftFolderPath, selector) { a, p -> onEdit(pair.copy(left = a, leftFolderPath = p)) }
    FolderSide(stringResource(MR.strings.rightFolder), pair.right, pair.rightFolderPath, selector) { a, p -> onEdit(pair.copy(right = a, rightFolderPath = p)) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(MR.strings.direction))
        Picker(pair.syncDirection.name, SyncDirection.entries.map { it.name }) { onEdit(pair.copy(syncDirection = SyncDirection.entries[it])) }
    }
}

/** Creating a folder pair: name, both sides (picked with the file selector), direction; then its details open. */
@Composable
fun FolderPairCreateScreen(
    viewModel: FolderPairCreateViewModel,
    fileSelectorViewModel: FileSelectorViewModel,
    onNavigateBack: () -> Unit,
    onFolderPairCreated: (FolderPairInfo) -> Unit,
    onAddAccount: (CloudClientType) -> Unit,
) {
    val state by viewModel.state.kmpCollectAsState()
    LaunchedEffect(state.created) { state.created?.let(onFolderPairCreated) }
    ScreenColumn(stringResource(MR.strings.createFolderPair), onNavigateBack) {
        FolderPairV2Fields(state.folderPair, fileSelectorViewModel, viewModel::edit)
        state.error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        ButtonNormal(modifier = Modifier, text = stringResource(MR.strings.save), onClick = viewModel::save)
        Links(stringResource(MR.strings.addAccountOfType, CloudClientType.Dropbox.name) to { onAddAccount(CloudClientType.Dropbox) })
    }
}
