/*
 * Drives the home screen. The view model builds its state in refresh from the folder-pair repos,
 * the sync-log repos, the account list and the preferences. It keeps the pairs' statuses current
 * by recomputing them whenever the file-sync observer's running or queued flow changes. Sync now,
 * sync all and dismissing a suggestion each run on the IO dispatcher and patch the state in place.
 * The composable calls refresh each time it enters composition, only reads the state, and routes
 * taps to the view model or to the navigation callbacks.
 */
package dk.ixmerex.android.foldersync.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.compose.widgets.ButtonNormal
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairCard
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairItem
import dk.ixmerex.android.foldersync.ui.folderpairs.Links
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.android.foldersync.ui.folderpairs.SectionTitle
import dk.ixmerex.android.foldersync.ui.folderpairs.pairItems
import dk.ixmerex.android.foldersync.ui.folderpairs.restated
import dk.ixmerex.android.foldersync.ui.synclog.SyncLogRow
import dk.ixmerex.android.foldersync.ui.synclog.latestLogs
import dk.ixmerex.android.foldersync.utils.DefaultBannerLoader
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.database.repo.FolderPairRepository
import dk.ixmerex.foldersync.database.repo.SyncLogsRepo
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.SyncLogInfo
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.services.AccountService
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.AutomationService
import dk.ixmerex.foldersync.services.BackendConfigService
import dk.ixmerex.foldersync.services.BatteryStateManager
import dk.ixmerex.foldersync.services.FileService
import dk.ixmerex.foldersync.services.ScheduledJobsManager
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import dk.ixmerex.foldersync.database.repo.v2.FolderPairRepository as FolderPairRepositoryV2
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo as SyncLogsRepoV2

/** A hint the dashboard shows until it no longer applies or the user dismisses it (kept in the preferences). */
enum class Suggestion(val text: StringResource) {
    /**
     * Applies while getAccountsList() with its default arguments returns no account. Dismissals
     * are stored by the entry's name, so renaming an entry brings back a hint the user dismissed.
     */
    AddAccount(MR.strings.suggestionAddAccount),
    /**
     * Applies while no folder pair, v1 or v2, is listed.
     */
    CreateFolderPair(MR.strings.suggestionCreateFolderPair),
    /**
     * Applies while the sync-disabled preference is on.
     */
    EnableSync(MR.strings.suggestionEnableSync),
}

/**
 * message is set only by syncAll, and no code here clears it.
 */
data class DashboardUiState(
    val pairs: List<FolderPairItem> = emptyList(),
    val syncLogs: List<SyncLogInfo> = emptyList(),
    val suggestions: List<Suggestion> = emptyList(),
    val message: StringResource? = null,
)

/** The home screen: pairs with their live status, the last syncs, dismissable suggestions, sync now and sync all. */
class DashboardViewModel(
    accountService: AccountService,
    private val accountRepository: AccountRepository,
    private val syncLogsRepo: SyncLogsRepo,
    private val syncLogsRepoV2: SyncLogsRepoV2,
    private val folderPairRepo: FolderPairRepository,
    private val folderPairRepoV2: FolderPairRepositoryV2,
    private val syncManager: SyncManager,
    private val preferenceManager: PreferenceManager,
    automationService: AutomationService,
    batteryStateManager: BatteryStateManager,
    backendConfigService: BackendConfigService,
    fileSyncObserverService: FileSyncObserverService,
    private val scheduledJobsManager: ScheduledJobsManager,
    fileService: FileService,
    private val settingsService: SettingsService,
    private val analyticsService: AnalyticsService,
) : ViewModel() {
    private val _state = MutableStateFlow(DashboardUiState())
    val state: StateFlow<DashboardUiState> = _state

    /**
     * The values of the two flows are dropped. Any emission of either, once both have emitted,
     * just reruns the status update for the pairs already shown, for as long as the view model
     * lives.
     */
    init {
        viewModelScope.launch(Dispatchers.IO) {
            combine(fileSyncObserverService.running, fileSyncObserverService.queued) { _, _ -> }.collect { updateStatuses() }
        }
    }

    /**
     * Reloads everything except the message, which the copy below keeps.
     */
    fun refresh() = viewModelScope.launch(Dispatchers.IO) {
        analyticsService.trackEvent("dashboard")
        val pairs = syncManager.pairItems(folderPairRepo, folderPairRepoV2)
        val dismissed = preferenceManager.getDashboardDismissedSuggestions()
        // Each hint is kept only while its condition holds, and then any hint whose name is in the
        // dismissed list is removed. Example: no accounts, no pairs, sync enabled and
        // CreateFolderPair dismissed leaves only AddAccount.
        val suggestions = listOfNotNull(
            Suggestion.AddAccount.takeIf { accountRepository.getAccountsList().isEmpty() },
            Suggestion.CreateFolderPair.takeIf { pairs.isEmpty() },
            Suggestion.EnableSync.takeIf { settingsService.preferenceState.value.syncDisabled },
        ).filter { it.name !in dismissed }
        // take(5) caps the list at five, whatever latestLogs returns for its limit of 5.
        _state.update { it.copy(pairs = pairs, syncLogs = latestLogs(syncLogsRepo, syncLogsRepoV2, 5).take(5), suggestions = suggestions) }
    }

    fun dismiss(suggestion: Suggestion) = viewModelScope.launch(Dispatchers.IO) {
        // Writes back the stored names plus this one, then drops the card from the state without a
        // reload.
        preferenceManager.setDashboardDismissedSuggestions(preferenceManager.getDashboardDismissedSuggestions() + suggestion.name)
        _state.update { s -> s.copy(suggestions = s.suggestions - suggestion) }
    }

    fun syncNow(info: FolderPairInfo) = viewModelScope.launch(Dispatchers.IO) {
        // Statuses are recomputed right after the sync is started, so the card reflects it without
        // waiting for the observer's flows.
        syncManager.syncNow(info)
        updateStatuses()
    }

    fun syncAll() = viewModelScope.launch(Dispatchers.IO) {
        // This only schedules the runs; the message reports that they started, not that they
        // finished.
        scheduledJobsManager.scheduleSyncAll(ignoreNetworkLimitations = true, waitForWifi = false)
        _state.update { it.copy(message = MR.strings.syncAllStarted) }
    }

    /**
     * Recomputes statuses for the pairs already in the state through restated, without rereading
     * the pair lists from the repos.
     */
    private fun updateStatuses() = _state.update { it.copy(pairs = syncManager.restated(it.pairs)) }
}

/** Home: suggestions, sync all, the pairs with status, the last syncs, and links (named by where the route leads). */
@Composable
fun DashboardScreen(
    vm: DashboardViewModel,
    bannerAdLoader: DefaultBannerLoader,
    gotoSyncLogs: () -> Unit,
    gotoSyncLog: (SyncLogInfo) -> Unit,
    gotoFolderPair: (FolderPairInfo) -> Unit,
    gotoAddAccount: (CloudClientType) -> Unit,
    gotoSyncStatus: () -> Unit,
    gotoSyncQueue: () -> Unit,
    gotoSyncUpcoming: () -> Unit,
    gotoCreateFolderPair: () -> Unit,
    gotoLicensing: () -> Unit,
    gotoLicenseBilling: () -> Unit,
    gotoPrivacy: () -> Unit,
) {
    val state by vm.state.kmpCollectAsState()
    // Keyed on Unit, so refresh runs once each time the screen enters composition, for example
    // when the user navigates back to it.
    LaunchedEffect(Unit) { vm.refresh() }
    ScreenColumn(stringResource(MR.strings.home), null) {
        // One card for each active suggestion; dismiss removes it from both the state and the
        // preferences.
        state.suggestions.forEach { s ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(Spacing.medium)) {
                    Text(stringResource(s.text))
                    Links(stringResource(MR.strings.dismiss) to { vm.dismiss(s) })
                }
            }
        }
        ButtonNormal(modifier = Modifier, text = stringResource(MR.strings.syncAll), onClick = { vm.syncAll() })
        // Appears after sync all is tapped and stays until the view model is recreated.
        state.message?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.primary) }
        SectionTitle(stringResource(MR.strings.folderPairs))
        if (state.pairs.isEmpty()) Text(stringResource(MR.strings.noFolderPairs))
        // Each card offers open, which navigates with the pair's info, and sync now, which starts
        // a sync and then recomputes the statuses.
        state.pairs.forEach { item ->
            FolderPairCard(
                item,
                stringResource(MR.strings.open) to { gotoFolderPair(item.info) },
                stringResource(MR.strings.syncNow) to { vm.syncNow(item.info) },
            )
        }
        SectionTitle(stringResource(MR.strings.lastSyncs))
        if (state.syncLogs.isEmpty()) Text(stringResource(MR.strings.noSyncLogs))
        // At most five logs, as loaded by the latest refresh.
        state.syncLogs.forEach { SyncLogRow(it) { gotoSyncLog(it) } }
        // The add-account link is fixed to Dropbox, and the name Dropbox also fills the format
        // string.
        Links(
            stringResource(MR.strings.syncLogs) to gotoSyncLogs,
            stringResource(MR.strings.syncStatus) to gotoSyncStatus,
            stringResource(MR.strings.syncQueue) to gotoSyncQueue,
            stringResource(MR.strings.upcomingSyncs) to gotoSyncUpcoming,
            stringResource(MR.strings.createFolderPair) to gotoCreateFolderPair,
            stringResource(MR.strings.addAccountOfType, "Dropbox") to { gotoAddAccount(CloudClientType.Dropbox) },
            stringResource(MR.strings.licensing) to gotoLicensing,
        )
    }
}
